package kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 核销插件
 */
public interface IWriteOffPlugin {

    /** 核销自动生成单据后 */
    void afterWfAutoGenerate(List<DynamicObject> autoBills);
}
