/*
 * Builds the reversal plugins configured on a write-off type through PluginFactory, by type id and
 * interface.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IUnWriteOffPlugin;

/**
 * 核销类别的反核销插件
 */
public class UnWfPluginExtFactory {

    public void beforeWfRecordDelete(List<DynamicObject> wfRecords, Long wfTypeId, Boolean isChargeOff) {
        // Every plugin gets the same record list and flag, in the order PluginFactory returns
        // them.
        for (IUnWriteOffPlugin plugin : PluginFactory.create(wfTypeId, IUnWriteOffPlugin.class)) {
            plugin.beforeWfRecordDelete(wfRecords, isChargeOff);
        }
    }

    /**
     * ReverseWriteOffEngine runs each of these as its own service call.
     */
    public List<IKdtxUnWfPlugin> kdtxBackWfPlugin(Long wfTypeId) {
        return PluginFactory.create(wfTypeId, IKdtxUnWfPlugin.class);
    }
}
