/*
 * Declares one callback that receives the list of reversed write-off records.
 */
package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销扩展插件：反核销后在分布式事务中执行
 */
public interface IKdtxUnWfPlugin {

    void kdtxBackWfPlugin(List<DynamicObject> wfRecords);
}
