package kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 反核销插件
 */
public interface IUnWriteOffPlugin {

    /** 删除或冲销核销记录前 */
    void beforeWfRecordDelete(List<DynamicObject> wfRecords, Boolean isChargeOff);
}
