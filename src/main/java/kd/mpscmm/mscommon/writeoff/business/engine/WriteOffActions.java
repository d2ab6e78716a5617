/*
 * Supplies the steps a write-off run is built from. A loader for the flow, manual or auto mode
 * queries the bills each type and scheme may use and adds one match group per pair to the context.
 * writeOff then asks each group for pairs, saves one record per pair and sends the amount
 * deductions per database route to distributed-transaction services. preMatch only keeps each
 * group's key map. Bill rows are keyed bill type#id and shared by the groups built together, so
 * each bill has one row object.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffHelpr;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * 核销动作：加载匹配分组、预匹配、生成核销记录并反写
 */
public class WriteOffActions {

    private static final String SCHEME = "msmod_writeoffscheme";

    /** 流程核销：列有该单据的各核销类别、各方案一组 */
    public static void loadFlow(WriteOffExecuteContext context) {
        // Any type with a bill entry for the given entity matches.
        QFilter filter = new QFilter("writeoffbillentry.writeoffbilltype", QCP.equals, context.entityTypeName);
        for (Object wfTypeId : QueryServiceHelper.queryPrimaryKeys("msmod_writeofftype", filter.toArray(), null, -1)) {
            WriteOffTypeConfig typeConfig = WriteOffTypeConfig.load((Long) wfTypeId);
            for (DynamicObject scheme : schemes(typeConfig, context.schemaMap)) {
                // There is one group per type and scheme, and all flow groups share the context's
                // bill rows.
                context.getMatchGroups().add(flowGroup(context.billRows, typeConfig, scheme, context.entityTypeName, context.ids));
            }
        }
    }

    /** 所给单据在其一方，另一方为未核销金额大于0的单据 */
    public static WriteOffMatchGroup flowGroup(Map<String, Map<String, Object>> billRows, WriteOffTypeConfig typeConfig,
                                               DynamicObject scheme, String billType, List<Object> ids) {
        WriteOffMatchGroup group = new WriteOffMatchGroup(typeConfig, scheme);
        // A bill type not listed as main is treated as assist.
        boolean main = typeConfig.isMain(billType);
        // The given bills are loaded by id without an open-amount filter; addBills still drops any
        // whose amount is not positive.
        addBills(billRows, group, main, billType, new QFilter("id", QCP.in, ids), null);
        for (String otherType : typeConfig.getBillTypes(!main)) {
            // Every bill type on the other side is loaded, limited only to a positive open amount.
            addBills(billRows, group, !main, otherType, openFilter(typeConfig, otherType), null);
        }
        return group;
    }

    /** 手工核销：每个 单据id → 金额 一组，金额不超过单据未核销金额 */
    public static void loadManual(WriteOffExecuteContext context) {
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.load(context.wfTypeId);
        for (Map<Object, BigDecimal> amounts : context.curMainFieldValueMaps) {
            // Keys may be Long, Integer or numeric strings, and going through String.valueOf makes
            // them all Long. Two keys that become the same Long, or a null amount, make toMap
            // throw.
            Map<Long, BigDecimal> caps = amounts.entrySet().stream()
                    .collect(Collectors.toMap(e -> Long.valueOf(String.valueOf(e.getKey())), Map.Entry::getValue));
            // Rows are shared only among the schemes of this amount map, not across maps.
            Map<String, Map<String, Object>> billRows = new HashMap<>(16);
            for (DynamicObject scheme : schemes(typeConfig, context.schemaMap)) {
                WriteOffMatchGroup group = new WriteOffMatchGroup(typeConfig, scheme);
                // Every bill type on both sides is queried with the same ids, so an id loads only
                // under a bill type that has it.
                forEachBillType(typeConfig, (main, billType) ->
                        addBills(billRows, group, main, billType, new QFilter("id", QCP.in, caps.keySet()), caps));
                context.getMatchGroups().add(group);
            }
        }
    }

    /** 自动核销：各单据未核销金额大于0、满足 conditionsMap 中 字段 = 值 的单据 */
    public static void loadAuto(WriteOffExecuteContext context) {
        WriteOffTypeConfig typeConfig = WriteOffTypeConfig.load(context.wfTypeId);
        for (DynamicObject scheme : schemes(typeConfig, context.schemaMap)) {
            WriteOffMatchGroup group = new WriteOffMatchGroup(typeConfig, scheme);
            forEachBillType(typeConfig, (main, billType) -> {
                QFilter filter = openFilter(typeConfig, billType);
                // Conditions are looked up per bill type; a null map or a missing entry leaves
                // only the open-amount filter.
                Map<String, String> conditions = context.conditionsMap == null ? null : context.conditionsMap.get(billType);
                if (conditions != null) {
                    // Each pair adds field = value, compared as a string, e.g. supplier = "1".
                    conditions.forEach((field, value) -> filter.and(field, QCP.equals, value));
                }
                addBills(context.billRows, group, main, billType, filter, null);
            });
            context.getMatchGroups().add(group);
        }
    }

    /**
     * Stores each group's key map under its type id, then its scheme id; a later group with the
     * same type and scheme replaces the earlier one.
     */
    public static void preMatch(WriteOffExecuteContext context) {
        for (WriteOffMatchGroup group : context.getMatchGroups()) {
            context.getTypeContext(group.getTypeConfig().getId()).getPreMatchMap()
                    .put((Long) group.getScheme().getPkValue(), group.getKeyMap());
        }
    }

    /** 每组配对生成核销记录，扣减单据未核销金额的反写交由分布式事务服务 */
    public static void writeOff(WriteOffExecuteContext context) {
        for (WriteOffMatchGroup group : context.getMatchGroups()) {
            // Each pair holds two bill rows and the amount written off between them.
            List<Object[]> pairs = group.match();
            // A group without pairs saves no record and calls no service.
            if (pairs.isEmpty()) {
                continue;
            }
            WriteOffTypeConfig typeConfig = group.getTypeConfig();
            AbstractWriteOffRecordStrategy strategy = AbstractWriteOffRecordStrategy.of(typeConfig.getRecordEntity());
            List<DynamicObject> records = new ArrayList<>();
            Map<String, Map<String, List<Object[]>>> sqlByRoute = new LinkedHashMap<>();
            for (Object[] pair : pairs) {
                BigDecimal amount = (BigDecimal) pair[2];
                // Creates one record per pair, dated with the request's write-off date, which is
                // null in a flow run.
                records.add(strategy.create(typeConfig, context.wfDate, (Map<String, Object>) pair[0], (Map<String, Object>) pair[1], amount));
                // Both bills of a pair get the same amount, so a pair of 50 adds 50 to each bill's
                // write-back.
                for (int i = 0; i < 2; i++) {
                    Map<String, Object> billRow = (Map<String, Object>) pair[i];
                    WriteOffHelpr.addWriteBack(sqlByRoute, typeConfig, (String) billRow.get("billtype"), billRow.get("id"), amount);
                }
            }
            // Saving first gives the records their primary keys, which the services then receive.
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            List<Object> recordIds = records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            dispatch(context, typeConfig, recordIds, sqlByRoute);
        }
    }

    private static void dispatch(WriteOffExecuteContext context, WriteOffTypeConfig typeConfig, List<Object> recordIds,
                                 Map<String, Map<String, List<Object[]>>> sqlByRoute) {
        boolean feeShare = WriteOffTypeIdConst.isFeeShare(typeConfig.getId());
        for (Map.Entry<String, Map<String, List<Object[]>>> route : sqlByRoute.entrySet()) {
            WfParam param = new WfParam();
            // Each route gets a log row with status new, and its id ties the snapshot and the
            // services together.
            param.setLogId(WriteOffLogHelper.create(WriteOffLogHelper.ENTITY, "status", WriteOffLogHelper.STATUS_NEW, "dbroute", route.getKey()));
            // The snapshot stores that route's write-back data as JSON.
            param.setSnapShootIds(Collections.singleton(WriteOffLogHelper.create(WfSnapShootConst.ENTITY,
                    "logid", param.getLogId(), "content", JSON.toJSONString(route.getValue()))));
            param.setDbRout(route.getKey());
            param.setParam(route.getValue());
            // The key is type id, #, record entity, e.g. 0#msmod_demo_wfrecord.
            param.setRecordMap(Collections.singletonMap(typeConfig.getId() + "#" + typeConfig.getRecordEntity(), recordIds));
            param.setWfTypeId(typeConfig.getId());
            param.setBillNumber(typeConfig.getRecordEntity());
            // Every route gets all the record ids of the group.
            param.setIds(recordIds);
            param.setWfExtParams(context.params);
            param.setKdtxWfPluginParam(context.params);
            // Fee-share types run a record service and then a write-back service; other types run
            // one back-write service.
            if (feeShare) {
                execute("FeeShareRecordService", param);
                execute("FeeShareWriteBackService", param);
            } else {
                execute("BackWriteService", param);
            }
            // Plugins run per route after the write-back, one service call each, with the class
            // name as value.
            for (IKdtxWfPlugin plugin : PluginFactory.create(typeConfig, IKdtxWfPlugin.class)) {
                param.setValue(plugin.getClass().getName());
                execute(feeShare ? "FeeSharePluginService" : "WriteOffPluginService", param);
            }
        }
    }

    private static void execute(String serviceName, WfParam param) {
        // Service keys are prefixed, e.g. BackWriteService becomes
        // msmod_writeoff_BackWriteService, and the call goes to the param's route.
        ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_" + serviceName, "mpscmm", "mscommon", param.getDbRout(), serviceName, param);
    }

    private static void addBills(Map<String, Map<String, Object>> billRows, WriteOffMatchGroup group, boolean main, String billType,
                                 QFilter filter, Map<Long, BigDecimal> caps) {
        // The entity must be a bill entity or the cast fails; its bill number field name comes
        // from metadata.
        String billNo = ((BillEntityType) EntityMetadataCache.getDataEntityType(billType)).getBillNo();
        String amountField = group.getTypeConfig().getWfAmtField(billType);
        // Loads only the bill number, the amount field and the scheme's comma list, e.g.
        // billno,unwfamount,supplier.
        String fields = billNo + "," + amountField + "," + group.getScheme().getString("matchfields");
        for (DynamicObject bill : BusinessDataServiceHelper.load(billType, fields, filter.toArray())) {
            // Manual requests are capped by the open amount: with 100 open, a request of 30 gives
            // 30 and a request of 150 gives 100.
            BigDecimal amount = caps == null ? bill.getBigDecimal(amountField) : bill.getBigDecimal(amountField).min(caps.get(bill.getPkValue()));
            // The first load of a bill creates its row with the amount found then. Later loads
            // reuse that row and its stored amount.
            Map<String, Object> billRow = billRows.computeIfAbsent(billType + "#" + bill.getPkValue(), k -> {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", bill.getPkValue());
                row.put("billno", bill.getString(billNo));
                row.put("billtype", billType);
                row.put(WriteOffMatchGroup.AMOUNT, amount);
                return row;
            });
            // The test uses the amount just computed, so a bill with a zero or negative open
            // amount or request joins no group.
            if (amount.signum() > 0) {
                group.add(main, bill, billRow);
            }
        }
    }

    private static QFilter openFilter(WriteOffTypeConfig typeConfig, String billType) {
        // Keeps only bills whose amount field is greater than zero.
        return new QFilter(typeConfig.getWfAmtField(billType), QCP.large_than, BigDecimal.ZERO);
    }

    private static void forEachBillType(WriteOffTypeConfig typeConfig, BiConsumer<Boolean, String> action) {
        // Main side first, then assist.
        for (boolean main : new boolean[]{true, false}) {
            typeConfig.getBillTypes(main).forEach(billType -> action.accept(main, billType));
        }
    }

    /** schemaMap 中 id 的方案，否则该类别的全部方案 */
    private static DynamicObject[] schemes(WriteOffTypeConfig typeConfig, Map<String, Object> schemaMap) {
        // An id in schemaMap picks that scheme whatever its type; a null map or id takes every
        // scheme of the type.
        QFilter filter = schemaMap != null && schemaMap.get("id") != null ? new QFilter("id", QCP.equals, schemaMap.get("id"))
                : new QFilter("writeofftypeid", QCP.equals, typeConfig.getId());
        return BusinessDataServiceHelper.load(SCHEME, "matchfields,writeofftypeid", filter.toArray());
    }
}
