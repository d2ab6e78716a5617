/*
 * Declares one callback that receives the new write-off records and a map of named parameters.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销扩展插件：核销后在分布式事务中执行
 */
public interface IKdtxWfPlugin {

    void kdtxWfPlugin(List<DynamicObject> wfRecords, Map<String, Object> param);
}
