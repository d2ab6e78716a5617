/*
 * Wraps one saved write-off type object. It answers the engine's questions by scanning that
 * object's entry rows again on every call.
 */
package kd.mpscmm.mscommon.writeoff.business.config.vo;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 核销类别配置
 */
public class WriteOffTypeConfig {

    private final DynamicObject wfType;

    private Map<String, Object> wfExtParams;

    private WriteOffTypeConfig(DynamicObject wfType) {
        this.wfType = wfType;
    }

    public static WriteOffTypeConfig build(DynamicObject wfTypeObj) {
        return new WriteOffTypeConfig(wfTypeObj);
    }

    public static WriteOffTypeConfig load(Long wfTypeId) {
        // Reads the type through the platform's cache by primary key.
        return build(BusinessDataServiceHelper.loadSingleFromCache(wfTypeId, "msmod_writeofftype"));
    }

    public Long getId() {
        // The primary key is cast, so it must be a Long.
        return (Long) wfType.getPkValue();
    }

    /** 核销记录单据标识 */
    public String getRecordEntity() {
        return wfType.getString("writeoffrecordbill");
    }

    /** 主方或辅方的单据 */
    public List<String> getBillTypes(boolean main) {
        // Entry order is kept; a side with no rows gives an empty list.
        return wfType.getDynamicObjectCollection("writeoffbillentry").stream()
                .filter(entry -> entry.getBoolean("ismain") == main)
                .map(entry -> entry.getString("writeoffbilltype")).collect(Collectors.toList());
    }

    public boolean isMain(String billType) {
        // A bill type that is on no row, or only on assist rows, gives false.
        return getBillTypes(true).contains(billType);
    }

    /** 单据的未核销金额字段 */
    public String getWfAmtField(String billType) {
        // The first row for the bill type wins; a bill type that is not listed gives null.
        return wfType.getDynamicObjectCollection("writeoffbillentry").stream()
                .filter(entry -> billType.equals(entry.getString("writeoffbilltype")))
                .map(entry -> entry.getString("wfamtfield")).findFirst().orElse(null);
    }

    public List<String> getPluginClasses() {
        // Returns one class name per plugin row, in row order.
        return wfType.getDynamicObjectCollection("pluginentry").stream()
                .map(entry -> entry.getString("pluginclass")).collect(Collectors.toList());
    }

    public void setWfExtParams(Map<String, Object> wfExtParams) {
        this.wfExtParams = wfExtParams;
    }
}
