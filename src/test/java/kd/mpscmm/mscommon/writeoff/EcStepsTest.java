/*
 * Drives each transaction step service directly through step, with a hand-built WfParam or
 * BackWfParam, and checks what it leaves behind: bill open amounts, log and task status, snapshot
 * and lock rows, record rows and the calls that TestPlugin records. Forward steps get their param
 * from wfParam, which points one SQL update at a bill and one saved record X. Reverse steps get
 * theirs from backParam, which first runs a real flow write-off. That flow already makes two
 * plugin calls, so reverse assertions look at calls from index 2 on.
 */
package kd.mpscmm.mscommon.writeoff;

import static kd.mpscmm.mscommon.example.WriteOffExample.PAYABLE;
import static kd.mpscmm.mscommon.example.WriteOffExample.newBill;
import static kd.mpscmm.mscommon.example.WriteOffExample.newType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

import org.junit.Test;

public class EcStepsTest extends WriteOffTestBase {

    /**
     * Lowers a bill's open amount by the first argument, so a negative amount raises it;
     * assertOpen reads the same value as unwfamount.
     */
    private static final String SQL = "UPDATE t_msmod_demo_payable SET funwfamount = funwfamount - ? WHERE fid = ?";
    /**
     * The plugin class name is stored on a type so that the steps load TestPlugin.
     */
    private static final String PLUGIN = TestPlugin.class.getName();

    @Test
    public void backWriteServiceWritesBackOncePerLogAndRunsEndWriteBack() {
        // P1 starts with 100 open and the statement subtracts 30, so one write-back leaves 70, and
        // the snapshot is removed on success.
        DynamicObject bill = newBill(PAYABLE, "P1", 1, 100);
        WfParam param = wfParam(newType(0L, RECORD, PLUGIN), bill, 30);
        step("BackWriteService", param);
        assertOpen(new DynamicObject[]{bill}, 70);
        assertEquals(0, all("msmod_wfsnapshoot").length);
        assertLog(param, "success");
        assertTrue(all(WriteOffLogHelper.ENTITY)[0].getBoolean("writeback"));
        // endWriteBack receives record X. Its srcbillid of 1 is present because
        // TestPlugin.preparePropKey asked for that field.
        assertEquals(Collections.singletonList("endWriteBack:X"), TestPlugin.calls);
        assertEquals(1, TestPlugin.received.get(0).get(0).getLong("srcbillid"));

        // A second run with no snapshots still leaves 70, so the statements are not applied twice
        // for the same log.
        param.setSnapShootIds(Collections.emptySet());
        step("BackWriteService", param);
        assertOpen(new DynamicObject[]{bill}, 70);
    }

    @Test
    public void writeBackFailureMarksTheLogFailedAndRollsBackTheEarlierStatements() {
        DynamicObject bill = newBill(PAYABLE, "P1", 1, 100);
        WfParam param = wfParam(newType(0L, RECORD), bill, 30);
        // Copies the statements in order and appends one aimed at a table that does not exist, so
        // the second statement fails after the first has run.
        Map<String, List<Object[]>> statements = new LinkedHashMap<>(param.getParam());
        statements.put("UPDATE t_none SET f = ?", Collections.singletonList(new Object[]{1}));
        param.setParam(statements);
        // Both write-back services must throw, mark the log fail with the failing table named in
        // failinfo, and leave the bill at 100, which shows the 30 subtraction was rolled back.
        for (String service : new String[]{"BackWriteService", "FeeShareWriteBackService"}) {
            try {
                step(service, param);
                fail();
            } catch (IllegalStateException e) {
                assertLog(param, "fail");
                assertTrue(all(WriteOffLogHelper.ENTITY)[0].getString("failinfo").contains("T_NONE"));
                assertOpen(new DynamicObject[]{bill}, 100);
            }
        }
    }

    @Test
    public void feeShareWriteBackRunsNoPlugin() {
        DynamicObject bill = newBill(PAYABLE, "P1", 1, 100);
        // The fee-share write-back applies the same statement (100 to 70) and succeeds, yet it
        // calls no plugin even though the type names TestPlugin.
        WfParam param = wfParam(newType(0L, RECORD, PLUGIN), bill, 30);
        step("FeeShareWriteBackService", param);
        assertOpen(new DynamicObject[]{bill}, 70);
        assertLog(param, "success");
        assertEquals(0, TestPlugin.calls.size());
    }

    @Test
    public void pluginStepsRunThePluginNamedByValue() {
        WfParam param = wfParam(newType(0L, RECORD, PLUGIN), newBill(PAYABLE, "P1", 1, 100), 30);
        // Each service runs once with a class name that does not exist, which must neither throw
        // nor call anything, and then once with TestPlugin. The two recorded calls are therefore
        // one per service.
        for (String service : new String[]{"WriteOffPluginService", "FeeSharePluginService"}) {
            param.setValue("no.such.Plugin");
            step(service, param);
            param.setValue(PLUGIN);
            step(service, param);
        }
        assertEquals(Arrays.asList("kdtxWfPlugin:X", "kdtxWfPlugin:X"), TestPlugin.calls);
        assertLog(param, "success");
    }

    @Test
    public void autoGenerateBillServiceHandsTheBillsToThePlugins() {
        // Supplier 7 lets the test tell a partial load from a full one; an amount of 0 makes the
        // statement change nothing.
        DynamicObject bill = newBill(PAYABLE, "P1", 7, 100);
        WfParam param = wfParam(newType(0L, RECORD, PLUGIN), bill, 0);
        param.setBillNumber(PAYABLE);
        param.setIds(Collections.singletonList(bill.getPkValue()));
        step("AutoGenerateBillService", param);
        // With the property set and the value full, the plugin gets bills with the supplier loaded
        // (7); the bills from the first run read supplier 0.
        System.setProperty("mscommon.writeoff.autoBillFullLoad", "true");
        param.setValue("full");
        step("AutoGenerateBillService", param);
        // Cleared here so the property does not reach later tests.
        System.clearProperty("mscommon.writeoff.autoBillFullLoad");
        assertEquals(Arrays.asList("afterWfAutoGenerate:P1", "afterWfAutoGenerate:P1"), TestPlugin.calls);
        assertEquals(0, TestPlugin.received.get(0).get(0).getLong("supplier"));
        assertEquals(7, TestPlugin.received.get(1).get(0).getLong("supplier"));

        // A type with no plugins adds no call, so the count stays at 2.
        param.setWfTypeId((Long) newType(0L, RECORD).getPkValue());
        step("AutoGenerateBillService", param);
        assertEquals(2, TestPlugin.calls.size());
        assertLog(param, "success");
    }

    @Test
    public void feeShareRecordServiceCallsTheCostAppForFeeShareTypes() {
        // capture collects what is logged under the cost service's logger name, so its calls can
        // be counted.
        List<String> received = capture("kd.fi.cal.mservice.CalNewFeeShareService");
        WfParam param = wfParam(newType(0L, RECORD), newBill(PAYABLE, "P1", 1, 100), 30);
        // An ordinary type logs nothing. Only after switching to the HXLB_ESTFEE_SHARE type id is
        // one call logged, and it carries the param's ids.
        step("FeeShareRecordService", param);
        assertEquals(0, received.size());
        param.setWfTypeId(WriteOffTypeIdConst.HXLB_ESTFEE_SHARE);
        step("FeeShareRecordService", param);
        assertEquals(Collections.singletonList("CalNewFeeShareService.execute4Ids received " + param.getIds()), received);
        assertLog(param, "success");
    }

    @Test
    public void recordDeleteServiceDeletesAndReleasesTheLocks() {
        // backParam runs the flow first, so two records (P1/R1 and P2/R1) and locks a and b exist
        // before the step.
        BackWfParam param = backParam(fixture(0L, RECORD, PLUGIN), RECORD);
        step("WriteOffRecordDeleteService", param);
        assertEquals(0, all(RECORD).length);
        assertEquals(0, all("msmod_wflock").length);
        // Calls 0 and 1 came from the flow. The third is the delete hook with both records and
        // without the charge-off tag.
        assertEquals(Collections.singletonList("beforeWfRecordDelete:P1/R1 P2/R1"), TestPlugin.calls.subList(2, 3));
        assertTask("success");
    }

    @Test
    public void recordDeleteServiceChargesOffPerTemplate() {
        List<String> verified = capture("kd.fi.ap.mservice.ApWrittenOffRedBuleVerifyECService");
        BackWfParam param = backParam(fixture(0L, RECORD), RECORD);
        param.setChargeOff(true);
        // Charge-off with a caBillType entry; the ApWrittenOffRedBuleVerifyECService logger must
        // then receive exactly one message.
        param.setParamMap(Collections.singletonMap("caBillType", "ap_finapbill"));
        step("WriteOffRecordDeleteService", param);
        DynamicObject[] records = all(RECORD);
        // Charge-off keeps the two originals and adds two negated copies after them, so records[2]
        // is the copy of P1/R1, with 100 becoming -100 and srcbillid pointing at the original.
        assertEquals(4, records.length);
        DynamicObject copy = records[2];
        assertEquals(-100, copy.getBigDecimal("wfamt").intValue());
        assertEquals(records[0].getPkValue(), copy.get("srcbillid"));
        DynamicObject copyEntry = copy.getDynamicObjectCollection("entry").get(0);
        // The copy's entry remark is the charge-off label followed by the original billno. The
        // copy's entry is flagged written-off but not had-written-off, while the original's entry
        // gains the had-written-off flag.
        assertEquals("冲销P1/R1", copyEntry.getString("e_writtenoffremark"));
        assertEquals(-100, copyEntry.getBigDecimal("e_wfamt").intValue());
        assertTrue(copyEntry.getBoolean("e_iswrittenoff") && !copyEntry.getBoolean("e_hadwrittenoff"));
        assertTrue(records[0].getDynamicObjectCollection("entry").get(0).getBoolean("e_hadwrittenoff"));
        assertEquals(1, verified.size());
        assertTask("success");

        clean();
        // In the udrecord template the flags sit on the header and the amount sits on the second
        // entry row; the copy still lands at index 2.
        param = backParam(fixture(0L, "msmod_demo_udrecord"), "msmod_demo_udrecord");
        param.setChargeOff(true);
        step("WriteOffRecordDeleteService", param);
        records = all("msmod_demo_udrecord");
        assertEquals(4, records.length);
        assertTrue(records[0].getBoolean("hadwrittenoff") && !records[0].getBoolean("iswrittenoff"));
        assertTrue(records[2].getBoolean("iswrittenoff") && !records[2].getBoolean("hadwrittenoff"));
        assertEquals(-100, records[2].getDynamicObjectCollection("entry").get(1).getBigDecimal("wfamt").intValue());
    }

    @Test
    public void recordDeleteFailureMarksTheTaskAndKeepsTheLocks() {
        BackWfParam param = backParam(fixture(0L, RECORD, PLUGIN), RECORD);
        // When the delete hook fails, the step throws, the task is marked fail, and both records
        // and both lock rows remain.
        TestPlugin.failOn = "beforeWfRecordDelete";
        try {
            step("WriteOffRecordDeleteService", param);
            fail();
        } catch (IllegalStateException e) {
            assertTask("fail");
        }
        assertEquals(2, all(RECORD).length);
        assertEquals(2, all("msmod_wflock").length);
    }

    @Test
    public void feeShareReverseStepsDeleteWriteBackAndRunPlugins() {
        DynamicObject[] bills = fixture(0L, RECORD, PLUGIN);
        BackWfParam param = backParam(bills, RECORD);
        // The reverse fee-share steps delete the records, write back a statement that adds 30, and
        // then run a named plugin.
        step("ReFeeShareDelRecordService", param);
        assertEquals(0, all(RECORD).length);
        // Subtracting -30 from P1's open 0 gives 30. The second run of the step changes nothing,
        // so the open amount stays at 30.
        param.setParam(Collections.singletonMap(SQL, Collections.singletonList(new Object[]{-30, bills[0].getPkValue()})));
        step("ReWfBackWriteService", param);
        step("ReWfBackWriteService", param);
        assertOpen(bills, 30);
        // BackWfPluginService reads the records by recordIds, here a fresh record X, and calls the
        // plugin named by value.
        param.setRecordIds(Collections.singletonList(newRecord().getPkValue()));
        param.setValue(PLUGIN);
        step("BackWfPluginService", param);
        // The delete step raised the hook for both flow records; the plugin step then called
        // kdtxBackWfPlugin for X.
        assertEquals(Arrays.asList("beforeWfRecordDelete:P1/R1 P2/R1", "kdtxBackWfPlugin:X"), TestPlugin.calls.subList(2, 4));
        assertTask("success");
    }

    /**
     * Builds a forward param with a new log, one snapshot tied to that log, route scm, and one
     * statement that subtracts amount from the bill. It also adds one saved record X, listed both
     * in the record map under typeId#RECORD and as the ids.
     */
    private static WfParam wfParam(DynamicObject type, DynamicObject bill, int amount) {
        WfParam param = new WfParam();
        param.setLogId(WriteOffLogHelper.create(WriteOffLogHelper.ENTITY, "status", "new"));
        param.setSnapShootIds(Collections.singleton(WriteOffLogHelper.create("msmod_wfsnapshoot", "logid", param.getLogId())));
        param.setDbRout("scm");
        param.setParam(Collections.singletonMap(SQL, Collections.singletonList(new Object[]{amount, bill.getPkValue()})));
        List<Object> recordIds = Collections.singletonList(newRecord().getPkValue());
        param.setRecordMap(Collections.singletonMap(type.getPkValue() + "#" + RECORD, recordIds));
        param.setWfTypeId((Long) type.getPkValue());
        param.setBillNumber(RECORD);
        param.setIds(recordIds);
        return param;
    }

    private static DynamicObject newRecord() {
        DynamicObject record = new DynamicObject(MetadataServiceHelper.getDataEntityType(RECORD));
        // Saves a bare record with billno X and srcbillid 1, which the tests read back from plugin
        // arguments.
        return SaveServiceHelper.save(new DynamicObject[]{DynamicObjectUtil.set(record, "billno", "X", "srcbillid", 1L)})[0];
    }

    /** A flow write-off of R1, then a param for its records, holding their locks. */
    private static BackWfParam backParam(DynamicObject[] bills, String recordEntity) {
        flow(bills[3]);
        BackWfParam param = new BackWfParam();
        param.setTaskId(UnWriteOffTaskHelper.createTask());
        param.setBillNumber(recordEntity);
        param.setRecordIds(Arrays.asList(Arrays.stream(all(recordEntity)).map(DynamicObject::getPkValue).toArray()));
        param.setTypeId((Long) all("msmod_writeofftype")[0].getPkValue());
        param.setWfRecordSeqLocks(new HashSet<>(Arrays.asList("a", "b")));
        param.setParamMap(new HashMap<>());
        // The locks are taken here so that the steps have locks to release or keep.
        MutexLockUtils.lock(param.getWfRecordSeqLocks());
        return param;
    }

    private static void assertLog(WfParam param, String status) {
        assertEquals(status, BusinessDataServiceHelper.loadSingle(param.getLogId(), WriteOffLogHelper.ENTITY).getString("status"));
    }

    /**
     * Reads the first task row; each test that uses it creates exactly one task through backParam.
     */
    private static void assertTask(String status) {
        assertEquals(status, all(UnWriteOffTaskHelper.ENTITY)[0].getString("status"));
    }
}
