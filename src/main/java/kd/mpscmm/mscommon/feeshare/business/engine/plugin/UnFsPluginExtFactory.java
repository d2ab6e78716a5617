package kd.mpscmm.mscommon.feeshare.business.engine.plugin;

import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;

/**
 * 费用分摊类别的反核销插件：与反核销插件读同一插件分录
 */
public class UnFsPluginExtFactory extends UnWfPluginExtFactory {
}
