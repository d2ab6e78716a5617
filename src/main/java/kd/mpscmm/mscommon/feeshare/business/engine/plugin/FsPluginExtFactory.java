package kd.mpscmm.mscommon.feeshare.business.engine.plugin;

import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;

/**
 * 费用分摊类别的核销插件：与核销插件读同一插件分录
 */
public class FsPluginExtFactory extends WfPluginExtFactory {
}
