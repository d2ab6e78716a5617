/*
 * Reverses write-offs record by record. Whatever the caller passes (bills, records or record entry
 * rows) is first turned into records grouped by record entity, then by write-off type in
 * first-seen order. Each group is locked and its bill amounts are collected as negated write-backs
 * per database route. One BackWfParam is then sent through distributed-transaction services in a
 * fixed order: each plugin service, then the record delete service, then one write-back service
 * per route. Fee-share types use the ReFeeShare services instead.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.UnWfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffHelpr;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.lock.MutexLockUtils;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

/**
 * 反核销引擎：删除或冲销核销记录，加回单据未核销金额
 */
public class ReverseWriteOffEngine {

    private static final Log logger = LogFactory.getLog(ReverseWriteOffEngine.class);

    /**
     * The operation key is compared with equals, so a null key counts as delete.
     */
    private static final String CHARGE_OFF = "chargeAgainstRecordKey";

    /**
     * @param objects 单据、核销记录或核销记录分录行
     * @param operationKey chargeAgainstRecordKey 冲销，其他删除
     */
    public static void execute(DynamicObject[] objects, String operationKey, Map<String, Object> paramMap) {
        for (Map.Entry<String, DynamicObject[]> records : getRecords(objects).entrySet()) {
            // LinkedHashMap keeps types in the order their first record appears, so groups are
            // reversed in input order.
            Map<Long, List<DynamicObject>> recordsByType = Arrays.stream(records.getValue()).collect(
                    Collectors.groupingBy(record -> record.getLong("writeofftypeid"), LinkedHashMap::new, Collectors.toList()));
            recordsByType.forEach((typeId, typeRecords) -> reverse(records.getKey(), typeId, typeRecords, operationKey, paramMap));
        }
    }

    /** 核销记录单据标识 → 核销记录 */
    private static Map<String, DynamicObject[]> getRecords(DynamicObject[] objects) {
        // The array must not be empty, and every object is taken to be the same kind as the first.
        DynamicObject first = objects[0];
        if (first.getParent() != null) {
            // Entry rows are replaced by their parent records. distinct drops repeats, so three
            // rows from two records give two records and each record is reversed once.
            objects = Arrays.stream(objects).map(DynamicObject::getParent).distinct().toArray(DynamicObject[]::new);
            first = objects[0];
        }
        String entity = first.getDataEntityType().getName();
        Object[] ids = Arrays.stream(objects).map(DynamicObject::getPkValue).toArray();
        // No template type for the entity means the objects are bills, so their records are looked
        // up and may span several record entities. Otherwise the objects are records and are
        // reloaded in full by id.
        if (WriteOffRecordHelper.getWfTemplateTypeByChildEntity(entity) == null) {
            return WriteOffRecordHelper.getRecordsByBills(entity, Arrays.asList(ids));
        }
        return Collections.singletonMap(entity, BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)));
    }

    private static void reverse(String recordEntity, Long typeId, List<DynamicObject> records, String operationKey,
                                Map<String, Object> paramMap) {
        logger.info("反核销核销记录：" + recordEntity + "，核销类别：" + typeId + "，操作：" + operationKey);
        // There is one lock key per record, wfrecord# followed by its primary key; the same set
        // travels in the param.
        Set<String> locks = records.stream().map(record -> "wfrecord#" + record.getPkValue()).collect(Collectors.toSet());
        MutexLockUtils.lock(locks);
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.load(typeId);
        AbstractWriteOffRecordStrategy strategy = AbstractWriteOffRecordStrategy.of(recordEntity);
        Map<String, Map<String, List<Object[]>>> sqlByRoute = new LinkedHashMap<>();
        for (DynamicObject record : records) {
            for (Object[] bill : strategy.getBills(record)) {
                // Each bill array holds bill type, bill id and amount. The amount is negated, so a
                // record of 30 is passed as -30, the opposite sign to what writeOff passes.
                WriteOffHelpr.addWriteBack(sqlByRoute, typeConfig, (String) bill[0], bill[1], ((BigDecimal) bill[2]).negate());
            }
        }
        BackWfParam param = new BackWfParam();
        // Each type group gets its own task id.
        param.setTaskId(UnWriteOffTaskHelper.createTask());
        param.setBillNumber(recordEntity);
        param.setRecordIds(records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        param.setTypeId(typeId);
        param.setChargeOff(CHARGE_OFF.equals(operationKey));
        // A null map is replaced by an empty one, so the param never carries null here.
        param.setParamMap(paramMap == null ? new HashMap<>(8) : paramMap);
        param.setWfRecordSeqLocks(locks);
        // Plugins and the delete run on the record entity's route; the loop below overwrites it
        // for each write-back route.
        param.setDbRout(EntityMetadataCache.getDataEntityType(recordEntity).getDBRouteKey());
        boolean feeShare = WriteOffTypeIdConst.isFeeShare(typeId);
        // 插件在删除核销记录前执行；冲销时记录删除服务把同一参数交给插件服务，清空类名以免插件再执行
        for (IKdtxUnWfPlugin plugin : new UnWfPluginExtFactory().kdtxBackWfPlugin(typeId)) {
            // Each plugin gets one service call, identified by its class name in the param's
            // value.
            param.setValue(plugin.getClass().getName());
            execute(feeShare ? "ReFeeSharePluginService" : "BackWfPluginService", param);
        }
        param.setValue(null);
        execute(feeShare ? "ReFeeShareDelRecordService" : "WriteOffRecordDeleteService", param);
        // The same param object is reused, so after the loop it holds the last route and its data.
        for (Map.Entry<String, Map<String, List<Object[]>>> route : sqlByRoute.entrySet()) {
            param.setDbRout(route.getKey());
            param.setParam(route.getValue());
            execute(feeShare ? "ReFeeShareWriteBackService" : "ReWfBackWriteService", param);
        }
    }

    private static void execute(String serviceName, BackWfParam param) {
        // Service keys are prefixed, e.g. ReWfBackWriteService becomes
        // msmod_backwf_ReWfBackWriteService, and the call goes to the param's current route.
        ECServiceHelper.execute("msmod_backwriteoff", "msmod_backwf_" + serviceName, "mpscmm", "mscommon", param.getDbRout(), serviceName, param);
    }
}
