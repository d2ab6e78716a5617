/*
 * Plain bean of the parameters shared by the write-off and reverse write-off transaction services;
 * every field starts null until the caller sets it.
 */
package kd.mpscmm.mscommon.writeoff.common.kdtxargs;

import java.util.List;
import java.util.Map;

/**
 * 核销、反核销分布式事务服务的公共参数：数据库路由、反写SQL（SQL → 参数行）、单据标识、插件
 */
public class KdtxParam {

    /**
     * Database route for the SQL held in param.
     */
    private String dbRout;
    /**
     * Same shape as one route's value from WriteOffHelpr.addWriteBack: SQL text mapped to
     * parameter rows of [amount, bill id].
     */
    private Map<String, List<Object[]>> param;
    private String billNumber;
    private String value;
    private String pluginMethodName;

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
}
