/*
 * Fans the end-of-write-back extension point out to a list of plugins. Field requests from all
 * plugins are merged into one map before records are loaded, and the loaded records are then
 * passed to each plugin in list order.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWfEndWriteBackPlugin;

public class WfEndWriteBackPluginProxy {

    private final List<IWfEndWriteBackPlugin> plugins;

    public WfEndWriteBackPluginProxy(List<IWfEndWriteBackPlugin> plugins) {
        this.plugins = plugins;
    }

    /** 各插件需要加载的字段，按核销记录标识合并 */
    public Map<String, Set<String>> preparePropKey() {
        Map<String, Set<String>> propKeys = new HashMap<>(8);
        for (IWfEndWriteBackPlugin plugin : plugins) {
            // Fields that several plugins ask for on the same entity are unioned, so two plugins
            // that both want srcbillid produce one entry.
            plugin.preparePropKey().forEach((entity, fields) -> propKeys.computeIfAbsent(entity, k -> new HashSet<>()).addAll(fields));
        }
        return propKeys;
    }

    public void endWriteBack(String dbRoute, List<DynamicObject> wfRecords) {
        plugins.forEach(plugin -> plugin.endWriteBack(dbRoute, wfRecords));
    }
}
