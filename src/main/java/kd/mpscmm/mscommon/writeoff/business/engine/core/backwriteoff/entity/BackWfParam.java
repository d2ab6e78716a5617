package kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 反核销分布式事务服务参数
 */
public class BackWfParam {

    private Long taskId;
    private String dbRout;
    private Map<String, List<Object[]>> param;
    private String billNumber;
    private List<Object> recordIds;
    private Long typeId;
    private Boolean chargeOff;
    private Map<String, Object> paramMap;
    private Set<String> wfRecordSeqLocks;
    private Set<Long> verifyRecordIds;
    private List<Long> redVerifyRecordIds;
    private String pluginMethodName;
    private String value;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getDbRout() {
        return dbRout;
    }

    public void setDbRout(String dbRout) {
        this.dbRout = dbRout;
    }

    public Map<String, List<Object[]>> getParam() {
        return param;
    }

    public void setParam(Map<String, List<Object[]>> param) {
        this.param = param;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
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

    public String getPluginMethodName() {
        return pluginMethodName;
    }

    public void setPluginMethodName(String pluginMethodName) {
        this.pluginMethodName = pluginMethodName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
