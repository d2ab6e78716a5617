/*
 * Looks up the plugins configured on a write-off type and keeps the ones that implement one
 * extension point, by delegating to PluginFactory.create. Each call reloads the type configuration
 * and builds fresh plugin instances by reflection, so nothing is cached between calls.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.factory;

import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

/**
 * 核销类别的核销插件
 */
public class WfPluginExtFactory {

    /**
     * True when at least one configured plugin implements IWfEndWriteBackPlugin; an empty plugin
     * list gives false.
     */
    public static boolean isEndWriteBack(Long wfTypeId, String dbRoute) {
        return !PluginFactory.create(wfTypeId, IWfEndWriteBackPlugin.class).isEmpty();
    }

    public static WfEndWriteBackPluginProxy createEndWriteBackProxy(Long wfTypeId, Map<String, Object> wfExtParams) {
        return new WfEndWriteBackPluginProxy(PluginFactory.create(wfTypeId, IWfEndWriteBackPlugin.class));
    }

    public static List<IKdtxWfPlugin> kdtxWfPlugin(Long wfTypeId, Map<String, Object> wfExtParams) {
        return PluginFactory.create(wfTypeId, IKdtxWfPlugin.class);
    }
}
