/*
 * Builds write-off record objects for a matched main/assist pair and reads back which bills a
 * record covers. of picks a subclass from the template the record entity inherits. create sets the
 * common header fields and then calls the subclass's fill. getBills returns rows of bill type,
 * bill id and amount, laid out according to the template.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 按核销记录模板填写和读取核销记录
 */
public abstract class AbstractWriteOffRecordStrategy {

    /** 核销记录单据所继承模板的策略 */
    public static AbstractWriteOffRecordStrategy of(String recordEntity) {
        // The entity must inherit one of the templates, since a null template type makes this
        // switch throw NullPointerException; TEMPLATE_LEFT_RIGHT is handled by the default branch.
        switch (WriteOffRecordHelper.getWfTemplateTypeByChildEntity(recordEntity)) {
            case TEMPLATE_MAIN_ASSIST:
                return new MainAssistRecordStrategy();
            case TEMPLATE_UP_DOWN:
                return new UpDownRecordStrategy();
            default:
                return new LeftRightRecordStrategy();
        }
    }

    /** 一对主方、辅方单据行的核销记录 */
    public DynamicObject create(WriteOffTypeConfig typeConfig, Date wfDate, Map<String, Object> main, Map<String, Object> assist,
                                BigDecimal amount) {
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(typeConfig.getRecordEntity()));
        // A null date falls back to the current time; billno joins both bill numbers, so main
        // "A01" and assist "B02" give "A01/B02".
        DynamicObjectUtil.set(record, "writeofftypeid", typeConfig.getId(), "wfdate", wfDate == null ? new Date() : wfDate,
                "billno", main.get("billno") + "/" + assist.get("billno"), "wfamt", amount);
        // Runs after the header fields are set, so fill only adds the fields and entry rows
        // specific to the template.
        fill(record, main, assist, amount);
        return record;
    }

    protected abstract void fill(DynamicObject record, Map<String, Object> main, Map<String, Object> assist, BigDecimal amount);

    /** 核销记录核销的单据：[单据类型, 单据id, 核销金额] */
    public abstract List<Object[]> getBills(DynamicObject record);

    protected static void addEntry(DynamicObject record, Object... fieldValues) {
        DynamicObjectUtil.set(record.getDynamicObjectCollection("entry").addNew(), fieldValues);
    }
}
