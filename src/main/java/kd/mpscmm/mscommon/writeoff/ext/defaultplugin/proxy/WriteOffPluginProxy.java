package kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

public class WriteOffPluginProxy {

    private final List<IWriteOffPlugin> plugins;

    public WriteOffPluginProxy(List<IWriteOffPlugin> plugins) {
        this.plugins = plugins;
    }

    /**
     * Returns the list the constructor received, not a copy, so changes made through it affect
     * later calls.
     */
    public List<IWriteOffPlugin> getAllPlugins() {
        return plugins;
    }

    public void afterWfAutoGenerate(List<DynamicObject> autoBills) {
        // All plugins receive the same bill list, one call each, in list order.
        plugins.forEach(plugin -> plugin.afterWfAutoGenerate(autoBills));
    }
}
