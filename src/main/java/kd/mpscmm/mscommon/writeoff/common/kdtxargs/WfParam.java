/*
 * Extends the shared transaction parameters with what the write-off service needs: the task log
 * id, snapshot ids, records, write-off type, bill ids and plugin parameters. All fields are plain
 * properties filled by the caller.
 */
package kd.mpscmm.mscommon.writeoff.common.kdtxargs;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核销分布式事务服务参数
 */
public class WfParam extends KdtxParam {

    /**
     * Primary key of an msmod_wftasklog row, as taken by WriteOffLogHelper's log methods; it is a
     * primitive, so it defaults to 0.
     */
    private long logId;
    private Set<Long> snapShootIds;
    private Map<String, List<Object>> recordMap;
    /**
     * The write-off type whose plugins WfPluginExtFactory looks up.
     */
    private Long wfTypeId;
    private List<Object> ids;
    /**
     * Passed along with wfTypeId to the WfPluginExtFactory methods.
     */
    private Map<String, Object> wfExtParams;
    private Map<String, Object> kdtxWfPluginParam;

    public long getLogId() {
        return logId;
    }

    public void setLogId(long logId) {
        this.logId = logId;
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

    public List<Object> getIds() {
        return ids;
    }

    public void setIds(List<Object> ids) {
        this.ids = ids;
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
