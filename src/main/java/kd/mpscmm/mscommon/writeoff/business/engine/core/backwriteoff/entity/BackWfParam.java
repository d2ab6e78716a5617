/*
 * Carries a reversal from ReverseWriteOffEngine to its distributed-transaction services. The
 * engine fills one instance per type group and reuses it for the plugin, delete and write-back
 * calls, changing route, data and value between calls.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mpscmm.mscommon.writeoff.common.kdtxargs.KdtxParam;

/**
 * 反核销分布式事务服务参数
 */
public class BackWfParam extends KdtxParam {

    /**
     * Comes from UnWriteOffTaskHelper.createTask, one per type group.
     */
    private Long taskId;
    /**
     * Primary keys of the records being reversed, in their group's order.
     */
    private List<Object> recordIds;
    private Long typeId;
    /**
     * Boxed; the engine sets it to true only for the chargeAgainstRecordKey operation.
     */
    private Boolean chargeOff;
    /**
     * The engine sets an empty map when the caller passes null.
     */
    private Map<String, Object> paramMap;
    /**
     * Keys of the form wfrecord#<pk>, one per record the engine locked.
     */
    private Set<String> wfRecordSeqLocks;
    private Set<Long> verifyRecordIds;
    private List<Long> redVerifyRecordIds;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Object> getRecordIds() {
        return recordIds;
    }

    public void setRecordIds(List<Object> recordIds) {
        this.recordIds = recordIds;
    }

    public Long getTypeId() {
        return typeId;
    }

    public void setTypeId(Long typeId) {
        this.typeId = typeId;
    }

    public Boolean getChargeOff() {
        return chargeOff;
    }

    public void setChargeOff(Boolean chargeOff) {
        this.chargeOff = chargeOff;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Object> paramMap) {
        this.paramMap = paramMap;
    }

    public Set<String> getWfRecordSeqLocks() {
        return wfRecordSeqLocks;
    }

    public void setWfRecordSeqLocks(Set<String> wfRecordSeqLocks) {
        this.wfRecordSeqLocks = wfRecordSeqLocks;
    }

    public Set<Long> getVerifyRecordIds() {
        return verifyRecordIds;
    }

    public void setVerifyRecordIds(Set<Long> verifyRecordIds) {
        this.verifyRecordIds = verifyRecordIds;
    }

    public List<Long> getRedVerifyRecordIds() {
        return redVerifyRecordIds;
    }

    public void setRedVerifyRecordIds(List<Long> redVerifyRecordIds) {
        this.redVerifyRecordIds = redVerifyRecordIds;
    }
}
