/*
 * Declares the write-off micro-service's entry points. They cover flow write-off by bill ids and
 * operation, manual write-off with per-bill amount maps, and automatic write-off with
 * per-bill-type field conditions. They also cover reversal of bills or single entry rows,
 * charge-against of records, pre-matching and matching by scheme. Callers reach it by name through
 * the dispatch helper and pass the arguments in declaration order.
 */
package kd.mpscmm.mscommon.mservice.common.writeoff;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 核销微服务
 */
public interface WriteOffService {

    void startWriteOff(List<Object> ids, String entityTypeName, String operationKey);

    void startManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
                             List<Map<Object, BigDecimal>> curMainFieldValueMaps, Map<String, Object> params) throws Exception;

    void startAutoManualWriteOff(Long wfTypeId, Map<String, Object> schemaMap, Date wfDate,
                                 Map<String, Map<String, String>> conditionsMap, Map<String, Object> params) throws Exception;

    void backWriteOff(List<Object> pks, String billType, String operationKey);

    Map<Long, Object> getPreMatchData(List<Object> ids, String entityTypeName, String operationKey);

    void entryBackWriteOff(Object pk, Object entryPk, String entityName, String operationKey);

    void chargeAgainstRecord(Map<String, Object> paramMap);

    void chargeAgainstRecordByBillIds(Map<String, Object> paramMap);

    Map<Object, Set<Object>> getMatchedBillByScheme(List<Long> schemeIds, String entity, List<Object> billIds);
}
