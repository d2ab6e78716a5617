package kd.mpscmm.mscommon.writeoff.common.kdtxargs;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核销分布式事务服务参数
 */
public class WfParam {

    private long logId;
    private String dbRout;
    private Map<String, List<Object[]>> param;
    private Set<Long> snapShootIds;
    private Map<String, List<Object>> recordMap;
    private Long wfTypeId;
    private String billNumber;
    private List<Object> ids;
    private String value;
    private String pluginMethodName;
    private Map<String, Object> wfExtParams;
    private Map<String, Object> kdtxWfPluginParam;

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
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

    public Set<Long> getSnapShootIds() {
        return snapShootIds;
    }

    public void setSnapShootIds(Set<Long> snapShootIds) {
        this.snapShootIds = snapShootIds;
    }

    public Map<String, List<Object>> getRecordMap() {
        return recordMap;
    }

    public void setRecordMap(Map<String, List<Object>> recordMap) {
        this.recordMap = recordMap;
    }

    public Long getWfTypeId() {
        return wfTypeId;
    }

    public void setWfTypeId(Long wfTypeId) {
        this.wfTypeId = wfTypeId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPluginMethodName() {
        return pluginMethodName;
    }

    public void setPluginMethodName(String pluginMethodName) {
        this.pluginMethodName = pluginMethodName;
    }

    public Map<String, Object> getWfExtParams() {
        return wfExtParams;
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }

    public Map<String, Object> getKdtxWfPluginParam() {
        return kdtxWfPluginParam;
    }

    public void setKdtxWfPluginParam(Map<String, Object> kdtxWfPluginParam) {
        this.kdtxWfPluginParam = kdtxWfPluginParam;
    }
}
