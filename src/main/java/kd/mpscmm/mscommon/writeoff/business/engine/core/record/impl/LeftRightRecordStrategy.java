/*
 * Left-right template: each matched pair becomes one entry row holding both bills, and reading it
 * back splits that row into two bill rows.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 左右模板：一行分录，左为主方单据，右为辅方单据
 */
public class LeftRightRecordStrategy extends AbstractWriteOffRecordStrategy {

    @Override
    protected void fill(DynamicObject record, Map<String, Object> main, Map<String, Object> assist, BigDecimal amount) {
        // One call adds exactly one row to the entry collection.
        addEntry(record, "billid", main.get("id"), "billtype", main.get("billtype"),
                "assbillid", assist.get("id"), "assbilltype", assist.get("billtype"), "wfamt", amount);
    }

    @Override
    public List<Object[]> getBills(DynamicObject record) {
        List<Object[]> bills = new ArrayList<>();
        for (DynamicObject entry : record.getDynamicObjectCollection("entry")) {
            // Both rows reuse the entry's single wfamt, so an entry of 30 yields [billtype,
            // billid, 30] and [assbilltype, assbillid, 30].
            bills.add(new Object[]{entry.getString("billtype"), entry.get("billid"), entry.getBigDecimal("wfamt")});
            bills.add(new Object[]{entry.getString("assbilltype"), entry.get("assbillid"), entry.getBigDecimal("wfamt")});
        }
        return bills;
    }
}
