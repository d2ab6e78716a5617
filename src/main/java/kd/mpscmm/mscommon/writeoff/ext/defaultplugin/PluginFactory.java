/*
 * Creates the plugins configured on a write-off type by class name, keeping only those that
 * implement a requested extension point. The static create methods load the type configuration
 * when given an id, and createWriteOffPluginProxy wraps the IWriteOffPlugin ones in a proxy.
 */
package kd.mpscmm.mscommon.writeoff.ext.defaultplugin;

import java.util.ArrayList;
import java.util.List;

import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IWriteOffPlugin;

/**
 * 核销类别插件分录中配置的插件
 */
public class PluginFactory {

    /**
     * @param context 核销执行上下文，分布式事务服务中为空
     */
    public PluginFactory(WriteOffExecuteContext context) {
    }

    public WriteOffPluginProxy createWriteOffPluginProxy(WriteOffTypeConfig typeConfig) {
        return new WriteOffPluginProxy(create(typeConfig, IWriteOffPlugin.class));
    }

    public static <T> List<T> create(Long wfTypeId, Class<T> extPoint) {
        return create(WriteOffTypeConfig.load(wfTypeId), extPoint);
    }

    /** 反射创建类别配置的插件，保留实现该扩展点的 */
    public static <T> List<T> create(WriteOffTypeConfig typeConfig, Class<T> extPoint) {
        List<T> plugins = new ArrayList<>();
        for (String pluginClass : typeConfig.getPluginClasses()) {
            try {
                // Each configured class needs a public no-argument constructor; instances that do
                // not implement extPoint are dropped, and the order follows the configuration.
                Object plugin = Class.forName(pluginClass).newInstance();
                if (extPoint.isInstance(plugin)) {
                    plugins.add(extPoint.cast(plugin));
                }
            } catch (ReflectiveOperationException e) {
                // One class that fails to load or instantiate aborts the whole call, with the
                // class name in the message.
                throw new IllegalStateException("核销插件创建失败：" + pluginClass, e);
            }
        }
        return plugins;
    }
}
