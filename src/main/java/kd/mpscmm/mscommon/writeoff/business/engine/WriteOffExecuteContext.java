/*
 * Carries one write-off run from the service entry to the actions. A factory method fills the
 * request fields for its mode and leaves the rest null. The fields are package-private so
 * WriteOffActions reads them directly. Loaders append match groups that later actions read in the
 * same order, and type contexts are created on demand to hold per-type results.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

/**
 * 核销执行上下文：流程核销、手工核销、自动核销的请求和匹配分组
 */
public class WriteOffExecuteContext {

    /**
     * Flow runs set only these first three; manual and auto runs set the type id, scheme map, date
     * and params instead.
     */
    String entityTypeName;
    List<Object> ids;
    String operationKey;
    Long wfTypeId;
    Map<String, Object> schemaMap;
    Date wfDate;
    /**
     * Manual runs only: each map is bill id → requested amount.
     */
    List<Map<Object, BigDecimal>> curMainFieldValueMaps;
    /**
     * Auto runs only: bill type → field → value.
     */
    Map<String, Map<String, String>> conditionsMap;
    Map<String, Object> params;

    /** 本次核销的单据行，单据类型#id → 行；各分组共用，同一金额只核销一次 */
    final Map<String, Map<String, Object>> billRows = new HashMap<>(16);

    private final List<WriteOffMatchGroup> matchGroups = new ArrayList<>();

    private final Map<Long, WriteOffTypeContext> typeContexts = new HashMap<>(8);

    public static WriteOffExecuteContext createFlow(String entityTypeName, List<Object> ids, String operationKey) {
        WriteOffExecuteContext context = new WriteOffExecuteContext();
        context.entityTypeName = entityTypeName;
        context.ids = ids;
        context.operationKey = operationKey;
        return context;
    }

    public static WriteOffExecuteContext createManual(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
                                                      List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) {
        // Manual and auto runs share create and differ only in amounts or conditions.
        WriteOffExecuteContext context = create(wfTypeId, schemaMap, wfDate, params);
        context.curMainFieldValueMaps = curMainFieldValueMaps;
        return context;
    }

    public static WriteOffExecuteContext createAuto(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params,
                                                    Map<String, Map<String, String>> conditionsMap) {
        WriteOffExecuteContext context = create(wfTypeId, schemaMap, wfDate, params);
        context.conditionsMap = conditionsMap;
        return context;
    }

    private static WriteOffExecuteContext create(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate, Map<String, Object> params) {
        WriteOffExecuteContext context = new WriteOffExecuteContext();
        context.wfTypeId = wfTypeId;
        context.schemaMap = schemaMap;
        context.wfDate = wfDate;
        context.params = params;
        return context;
    }

    public List<WriteOffMatchGroup> getMatchGroups() {
        return matchGroups;
    }

    public WriteOffTypeContext getTypeContext(Long wfTypeId) {
        // The same context is returned for every later request with that type id.
        return typeContexts.computeIfAbsent(wfTypeId, k -> new WriteOffTypeContext());
    }
}
