/*
 * Runs the write-off service's entry points for flow, manual, automatic, pre-match, reverse and
 * charge-against operations. The forward entries build a WriteOffActionProcessor from an action
 * list chosen by WriteOffActionFactory for that mode, then run it over a WriteOffExecuteContext
 * built for the same mode. The reverse entries load write-off records or bills and pass them to
 * ReverseWriteOffEngine.execute. doExecute is the BaseECService hook: it unpacks a CommonParam and
 * hands off to startWriteOff. The manual and automatic entries each run in a new transaction that
 * is marked for rollback when processing throws.
 */
package kd.mpscmm.mscommon.mservice.common.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.mservice.common.writeoff.WriteOffService;
import kd.mpscmm.mscommon.writeoff.business.engine.ReverseWriteOffEngine;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffExecuteContext;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.action.WriteOffActionProcessor;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffHelpr;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 流程核销服务
 */

public class WriteOffServiceImpl extends BaseECService implements WriteOffService, IdempotentService {

    /**
     * Builds the idempotency properties by passing this class name and the incoming param to
     * DefaultEcServiceIdempotentProperties.generateCurTime; otherParam is not used.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        return DefaultEcServiceIdempotentProperties.generateCurTime(this.getClass().getName(), param);
    }

    private static final Log logger = LogFactory.getLog(WriteOffServiceImpl.class);

    /**
     * param must be a CommonParam, or the cast fails. It carries the keys entitytype, operationKey
     * and ids, where ids is a JSON array string; for example "[1001,1002]" becomes a two-element
     * list. The returned response is null.
     */
    @Override
    protected DtxResponse doExecute(Object param, Object otherParam) throws Exception {
        logger.info("WriteOffServiceImpl.doExecute()开始流程核销服务:");
        CommonParam commonParam = (CommonParam) param;
        //单据实体类型
        String entitytype = (String) commonParam.get("entitytype");
        // 操作编号
        String operationKey = (String) commonParam.get("operationKey");
        // 业务单据Id
        String ids = (String) commonParam.get("ids");
        List<Object> idList = JSONObject.parseArray(ids, Object.class);
        // Sets the user id before the flow write-off starts, so it is in place for the whole
        // processing run.
        CommonHelper.setUserId();
        startWriteOff(idList, entitytype, operationKey);
        return null;
    }


    /**
     * 单据流程核销功能
     * @param ids
     * @param entityTypeName
     * @param operationKey
     */
    @Override
    public void startWriteOff(List<Object> ids, String entityTypeName, String operationKey) {
        logger.info("开始了流程核销info，参数为:ids:" + ids +
                    ",entityTypeName:" + entityTypeName + ",operationKey:" + operationKey);
        // The span is closed in the finally block, so it ends even when an action throws; the null
        // check guards against a span that was not created.
        TraceSpan span = Tracer.create("WriteOffServiceImpl", "startWriteOff");
        try {
            // The flow actions run against a context built from the entity type, the ids and the
            // operation key.
            WriteOffActionProcessor processor = WriteOffActionProcessor.build(WriteOffActionFactory.getFlowConfigLoadActions());
            processor.doProcess(WriteOffExecuteContext.createFlow(entityTypeName, ids, operationKey));
        } finally {
            if (Objects.nonNull(span)) {
                span.close();
            }
        }
    }

    /**
     * 手工核销功能
     * @param wfTypeId
     * @param schemaMap
     * @param wfDate
     * @param curMainFieldValueMaps
     * @param params
     */
    @Deprecated
    @Override
    public void startManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) throws Exception{

        // requiresNew gives the manual write-off its own transaction, apart from the caller's. On
        // any exception the transaction is marked for rollback and the exception is rethrown, so
        // the caller still sees the failure. close in finally ends the transaction and applies the
        // rollback mark if one was set.
        TXHandle txHandle = TX.requiresNew();
        try {
            WriteOffActionProcessor processor = WriteOffActionProcessor.build(WriteOffActionFactory.getManualConfigLoadActions());
            processor.doProcess(WriteOffExecuteContext.createManual(wfTypeId, schemaMap, wfDate, curMainFieldValueMaps, params));
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            if (Objects.nonNull(txHandle)) {
                txHandle.close();
            }
        }
    }

    @Override
    public void startAutoManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Map<String, String>> conditionsMap, Map<String, Object> params) throws Exception {
        // Uses the same transaction pattern as the manual entry, but with the auto action list.
        // Note that createAuto takes params before conditionsMap.
        TXHandle txHandle = TX.requiresNew();
        try {
            WriteOffActionProcessor processor = WriteOffActionProcessor.build(WriteOffActionFactory.getAutoConfigLoadActions());
            processor.doProcess(WriteOffExecuteContext.createAuto(wfTypeId, schemaMap, wfDate, params, conditionsMap));
        } catch (Exception e) {
            txHandle.markRollback();
            throw e;
        } finally {
            if (Objects.nonNull(txHandle)) {
                txHandle.close();
            }
        }
    }


    /**
     * 反向核销功能
     * @param pks
     * @param billType
     * @param operationKey
     */
    @Override
    public void backWriteOff(List<Object> pks, String billType, String operationKey) {
        // The metadata for billType must be a BillEntityType, or the cast fails.
        BillEntityType billEntityType = (BillEntityType) EntityMetadataCache.getDataEntityType(billType);
        DynamicObject[] load = null;
        // A null key, chargeAgainstRecordKey or entryBackWf loads the full objects. Any other key
        // loads only the org and bill-number fields, joined as "org,<bill number field>", filtered
        // by id.
        if(null == operationKey || "chargeAgainstRecordKey".equals(operationKey) || "entryBackWf".equals(operationKey)){
            load = BusinessDataServiceHelper.load(pks.toArray(), billEntityType);
        } else{
            QFilter idFilter = new QFilter("id", QCP.in, pks);
            String selectFields = StringUtils.join(new String[]{"org", billEntityType.getBillNo()}, ',');
            load = BusinessDataServiceHelper.load(billType, selectFields, idFilter.toArray());
        }
        // If no bills are found, the request is logged and the method returns without calling the
        // reverse engine.
        if(load == null || load.length == 0){
            logger.info("查询单据为空，请求参数，单据类型:" + billType + "，id：" + JSONObject.toJSONString(pks));
            return;
        }
        // No extra parameter map is passed here, unlike the charge-against entries.
        ReverseWriteOffEngine.execute(load, operationKey, null);
    }

    /**
     * 获取预匹配数据
     * @param ids
     * @param entityTypeName
     * @param operationKey
     * @return
     */
    @Override
    public Map<Long, Object> getPreMatchData(List<Object> ids, String entityTypeName, String operationKey) {
        logger.info("开始预匹配功能");
        TraceSpan span = Tracer.create("WriteOffServiceImpl", "getPreMatchData");

        // Runs the pre-match action list over a flow context. It then collects, for each match
        // group, the pre-match map of that group's type context, keyed by the type config id.
        // Groups that share a type id write the same key, so the last one is kept.
        try {
            WriteOffActionProcessor processor = WriteOffActionProcessor.build(WriteOffActionFactory.getPreMatchConfigLoadActions());
            WriteOffExecuteContext flowContext = WriteOffExecuteContext.createFlow(entityTypeName, ids, operationKey);
            processor.doProcess(flowContext);
            List<WriteOffMatchGroup> matchGroups = flowContext.getMatchGroups();
            Map<Long, Object> resultMap = new HashMap<>(16);
            for (WriteOffMatchGroup group : matchGroups) {
                Map<Long, Map<String, List<List<Map<String, Object>>>>> schemeData = flowContext.getTypeContext(group.getTypeConfig().getId()).getPreMatchMap();
                resultMap.put(group.getTypeConfig().getId(), schemeData);
            }
            return resultMap;
        } finally {
            if (Objects.nonNull(span)) {
                span.close();
            }
        }
    }

    @Override
    public void entryBackWriteOff(Object pk, Object entryPk, String entityName, String operationKey) {
        // Loads one record and looks for the entry row whose pk equals entryPk. The match uses
        // equals, so entryPk must have the same type as the stored pk; a Long and a String never
        // match.
        DynamicObject wfRecord = BusinessDataServiceHelper.loadSingle(pk, entityName);
        DynamicObjectCollection entryList = wfRecord.getDynamicObjectCollection("entry");
        DynamicObject entryDyna = entryList.stream().filter(n -> n.getPkValue().equals(entryPk))
                .findFirst().orElse(null);
        // When no entry matches, nothing is reversed.
        if(entryDyna == null){
            return;
        }
        // Only the matched entry row, not the whole record, goes to the reverse engine.
        ReverseWriteOffEngine.execute(new DynamicObject[]{entryDyna},operationKey,null);
    }

    @Override
    public void chargeAgainstRecord(Map<String, Object> paramMap) {
        // Reads recordType and recordPk from paramMap; recordPk must be a List, or the unchecked
        // cast fails at runtime.
        String billType = (String) paramMap.get("recordType");
        List<Object> pks =  (List<Object>) paramMap.get("recordPk");
        logger.info("冲销核销记录接口请求参数：单据类型:" + billType + ",单据id：" + JSONObject.toJSONString(pks));
        // 核销记录
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billType);
        // Keeps only records that have an entry with both e_iswrittenoff and e_hadwrittenoff
        // false. Records whose entries are all flagged are skipped.
        QFilter qFilter = new QFilter("id",QCP.in,pks);
        // 如果已经有未核销的就进行反核销
        qFilter.and("entry.e_iswrittenoff", QCP.equals, false);
        qFilter.and("entry.e_hadwrittenoff", QCP.equals, false);
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(billType,qFilter.toArray(),null, -1);
        // If no record qualifies, the method returns before loading or reversing anything.
        if(CollectionUtils.isEmpty(ids)){
            return;
        }
        DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(),dataEntityType);
        // The caller's paramMap goes to the engine together with the fixed key
        // chargeAgainstRecordKey.
        ReverseWriteOffEngine.execute(load, "chargeAgainstRecordKey", paramMap);
    }

    @Override
    public void chargeAgainstRecordByBillIds(Map<String, Object> paramMap) {
        // Reads billType and billId from paramMap. The helper returns record arrays grouped by
        // key, and each group is reversed in its own engine call. An empty map does nothing.
        String billType = (String) paramMap.get("billType");
        List<Object> pks =  (List<Object>) paramMap.get("billId");
        Map<String, DynamicObject[]> recordObject = WriteOffRecordHelper.getRecordsByBills(billType, pks);
        for (DynamicObject[] record : recordObject.values()){
            ReverseWriteOffEngine.execute(record, "chargeAgainstRecordKey", paramMap);
        }
    }

    @Override
    public Map<Object, Set<Object>> getMatchedBillByScheme(List<Long> schemeIds, String entity,
        List<Object> billIds) {
        // Passes the scheme ids, entity and bill ids straight to WriteOffHelpr and returns its
        // result unchanged.
        return WriteOffHelpr.getMatchedBillByScheme(schemeIds, entity, billIds);
    }
}
