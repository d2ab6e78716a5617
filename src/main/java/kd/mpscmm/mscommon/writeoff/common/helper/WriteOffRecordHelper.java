/*
 * Works out which record template an entity inherits, and finds the open write-off records that
 * cover given bills. getRecordsByBills first reads the record entities configured on every
 * write-off type whose bill entry lists the bill type. For each such entity it builds a filter
 * suited to its template, on bill id and type where that template stores them, and loads the
 * matching records. Entities with no template, or without the template's written-off flag column,
 * are skipped. Only entities with at least one hit appear in the result.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 核销记录
 */
public class WriteOffRecordHelper {

    /** 核销记录单据继承的模板；不是核销记录时为空 */
    public static WriteoffTemplateTypeEnum getWfTemplateTypeByChildEntity(String entity) {
        String inheritPath = EntityMetadataCache.getDataEntityType(entity).getInheritPath();
        // A null inherit path becomes an empty string, which matches no template, so the method
        // returns null.
        List<String> parents = Arrays.asList(StringUtils.defaultString(inheritPath).split(","));
        // When an entity's path holds several template keys, the first in enum order wins.
        return Arrays.stream(WriteoffTemplateTypeEnum.values()).filter(type -> parents.contains(type.getEntity()))
                .findFirst().orElse(null);
    }

    /**
     * 记录了这些单据、未冲销的核销记录，在列有该单据的核销类别的核销记录单据中查找
     * @return 核销记录单据标识 → 核销记录
     */
    public static Map<String, DynamicObject[]> getRecordsByBills(String billType, List<Object> pks) {
        // 分录字段查询在分录
        QFilter qFilterBillType = new QFilter("writeoffbillentry.writeoffbilltype",QCP.equals,billType);
        // Each row is one write-off type, and repeated record entities collapse in the set below.
        DynamicObjectCollection writeoffRecordBills = QueryServiceHelper.query("msmod_writeofftype", "writeoffrecordbill", qFilterBillType.toArray());
        // 核销记录单据
        Set<String> recordBillSet = writeoffRecordBills.stream().map(n -> n.getString("writeoffrecordbill")).collect(Collectors.toSet());
        // 存储反核销数据
        Map<String, DynamicObject[]> recordObject = new HashMap<>(8);
        for(String record : recordBillSet){
            WriteoffTemplateTypeEnum wfTemplateType = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(record);
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(record);
            if(WriteoffTemplateTypeEnum.TEMPLATE_MAIN_ASSIST == wfTemplateType){
                IDataEntityProperty iswrittenoff = dataEntityType.findProperty("e_iswrittenoff");
                // A property that is found but has no alias counts as missing too.
                if(null == iswrittenoff || StringUtils.isEmpty(iswrittenoff.getAlias())){
                    // 字段不存在跳过
                    continue;
                }
                QFilter qFilter = new QFilter("billid", QCP.in, pks);
                qFilter.and("billtype",QCP.equals,billType);
                QFilter qFilterTwo = new QFilter("entry.e_billid", QCP.in, pks);
                qFilterTwo.and("entry.e_billtype",QCP.equals,billType);
                // The bill may match as the header main bill or as an entry assist bill.
                qFilter.or(qFilterTwo);
                qFilter.and("writeofftypeid", QCP.large_than, BigDecimal.ZERO);
                qFilter.and("entry.e_iswrittenoff", QCP.equals, false);
                qFilter.and("entry.e_hadwrittenoff", QCP.equals, false);
                // Only primary keys are queried first, so full objects are loaded only for
                // entities with matches.
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(record, qFilter.toArray(), (String)null, -1);
                if (CollectionUtils.isNotEmpty(ids)) {
                    DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
                    recordObject.put(record, load);
                }
            } else if(WriteoffTemplateTypeEnum.TEMPLATE_UP_DOWN == wfTemplateType){
                IDataEntityProperty iswrittenoff = dataEntityType.findProperty("iswrittenoff");
                if(null == iswrittenoff || StringUtils.isEmpty(iswrittenoff.getAlias())){
                    // 字段不存在跳过
                    continue;
                }
                // Up-down records keep both bills in entry rows, so only entry fields are
                // filtered, while the flags sit on the header.
                QFilter qFilter = new QFilter("entry.billid", QCP.in, pks);
                qFilter.and("entry.billtype",QCP.equals,billType);
                qFilter.and("iswrittenoff", QCP.equals, false);
                qFilter.and("hadwrittenoff", QCP.equals, false);
                qFilter.and("writeofftypeid", QCP.large_than, BigDecimal.ZERO);
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(record, qFilter.toArray(), (String)null, -1);
                if (CollectionUtils.isNotEmpty(ids)) {
                    DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
                    recordObject.put(record, load);
                }
            } else if(WriteoffTemplateTypeEnum.TEMPLATE_LEFT_RIGHT == wfTemplateType){
                IDataEntityProperty iswrittenoff = dataEntityType.findProperty("iswrittenoff");
                if(null == iswrittenoff || StringUtils.isEmpty(iswrittenoff.getAlias())){
                    // 字段不存在跳过
                    continue;
                }
                // Left-right rows hold the main bill in billid and the assist bill in assbillid,
                // so both columns are searched.
                QFilter qFilter = new QFilter("entry.billid", QCP.in, pks);
                qFilter.and("entry.billtype",QCP.equals,billType);
                QFilter qFilterTwo = new QFilter("entry.assbillid", QCP.in, pks);
                qFilterTwo.and("entry.assbilltype",QCP.equals,billType);
                qFilter.or(qFilterTwo);
                qFilter.and("writeofftypeid", QCP.large_than, BigDecimal.ZERO);
                // 只要有一个未核销就进行反核销
                qFilter.and("iswrittenoff", QCP.equals, false);
                qFilter.and("hadwrittenoff", QCP.equals, false);
                List<Object> ids = QueryServiceHelper.queryPrimaryKeys(record, qFilter.toArray(), (String)null, -1);
                if (CollectionUtils.isNotEmpty(ids)) {
                    DynamicObject[] load = BusinessDataServiceHelper.load(ids.toArray(), dataEntityType);
                    recordObject.put(record, load);
                }
            }

        }
        return recordObject;
    }
}
