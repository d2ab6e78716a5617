/*
 * Main-assist template: the main bill sits in the record header and each assist bill in an entry
 * row with the e_ prefixed fields.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 主辅模板：单头为主方单据，分录为辅方单据
 */
public class MainAssistRecordStrategy extends AbstractWriteOffRecordStrategy {

    @Override
    protected void fill(DynamicObject record, Map<String, Object> main, Map<String, Object> assist, BigDecimal amount) {
        // The header wfamt is already set by create, so only the main bill's id and type are
        // written here.
        record.set("billid", main.get("id"));
        record.set("billtype", main.get("billtype"));
        addEntry(record, "e_billid", assist.get("id"), "e_billtype", assist.get("billtype"), "e_wfamt", amount);
    }

    @Override
    public List<Object[]> getBills(DynamicObject record) {
        List<Object[]> bills = new ArrayList<>();
        // The header row comes first and uses the header wfamt; one row per entry follows.
        bills.add(new Object[]{record.getString("billtype"), record.get("billid"), record.getBigDecimal("wfamt")});
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            bills.add(new Object[]{entry.getString("e_billtype"), entry.get("e_billid"), entry.getBigDecimal("e_wfamt")});
        }
        return bills;
    }
}
