/*
 * Up-down template: the main and assist bills each get their own entry row, with identical field
 * names.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 上下模板：主方、辅方单据各一行分录
 */
public class UpDownRecordStrategy extends AbstractWriteOffRecordStrategy {

    @Override
    protected void fill(DynamicObject record, Map<String, Object> main, Map<String, Object> assist, BigDecimal amount) {
        // Main is added before assist, and both rows carry the full amount, so an amount of 30
        // gives two rows of 30.
        for (Map<String, Object> bill : new Map[]{main, assist}) {
            addEntry(record, "billid", bill.get("id"), "billtype", bill.get("billtype"), "wfamt", amount);
        }
    }

    @Override
    public List<Object[]> getBills(DynamicObject record) {
        List<Object[]> bills = new ArrayList<>();
        // Rows come back in entry order, one per entry, with no header row.
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            bills.add(new Object[]{entry.getString("billtype"), entry.get("billid"), entry.getBigDecimal("wfamt")});
        }
        return bills;
    }
}
