/*
 * Implements all five write-off extension points in one class, so a type can name it once. Every
 * hook goes through call, which either throws or appends to the shared static lists that the tests
 * assert on.
 */
package kd.mpscmm.mscommon.writeoff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/** A plugin for every extension point: records each call, as "method:the objects' billno values", and fails on failOn. */
public class TestPlugin implements IKdtxWfPlugin, IWriteOffPlugin, IWfEndWriteBackPlugin, IKdtxUnWfPlugin, IUnWriteOffPlugin {

    /**
     * Holds the calls in order, each as method:billno list; received holds the matching argument
     * list at the same index.
     */
    static final List<String> calls = new ArrayList<>();
    static final List<List<DynamicObject>> received = new ArrayList<>();
    /**
     * Names the hook that should throw; clean in WriteOffTestBase resets it to null.
     */
    static String failOn;

    private static void call(String method, List<DynamicObject> objects) {
        // The check comes first, so a failing hook is neither logged nor recorded.
        if (method.equals(failOn)) {
            throw new IllegalStateException(method + " failed");
        }
        StringBuilder call = new StringBuilder(method).append(':');
        objects.forEach(object -> call.append(object.getString("billno")).append(' '));
        // trim drops the trailing space, so a call with one record X reads kdtxWfPlugin:X.
        calls.add(call.toString().trim());
        received.add(objects);
    }

    @Override
    public void kdtxWfPlugin(List<DynamicObject> wfRecords, Map<String, Object> param) {
        call("kdtxWfPlugin", wfRecords);
    }

    @Override
    public void afterWfAutoGenerate(List<DynamicObject> autoBills) {
        call("afterWfAutoGenerate", autoBills);
    }

    @Override
    public Map<String, Set<String>> preparePropKey() {
        // Asks for srcbillid on msmod_demo_wfrecord, which EcStepsTest reads from the records that
        // endWriteBack receives.
        return Collections.singletonMap("msmod_demo_wfrecord", Collections.singleton("srcbillid"));
    }

    @Override
    public void endWriteBack(String dbRoute, List<DynamicObject> wfRecords) {
        call("endWriteBack", wfRecords);
    }

    @Override
    public void kdtxBackWfPlugin(List<DynamicObject> wfRecords) {
        call("kdtxBackWfPlugin", wfRecords);
    }

    @Override
    public void beforeWfRecordDelete(List<DynamicObject> wfRecords, Boolean isChargeOff) {
        // Charge-off deletes are tagged so that tests can tell them from plain deletes.
        call("beforeWfRecordDelete" + (isChargeOff ? "(chargeOff)" : ""), wfRecords);
    }
}
