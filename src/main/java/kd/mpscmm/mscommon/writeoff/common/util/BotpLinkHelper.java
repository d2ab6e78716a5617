/*
 * Sets and clears source links on write-off record objects through the srcbillid and srcentryid
 * fields.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 核销记录的源单关联
 */
public class BotpLinkHelper {

    public static void clearBillLink(DynamicObject bill) {
        // Clearing writes 0L rather than null to the link fields.
        bill.set("srcbillid", 0L);
    }

    public static void clearBillEntryLink(DynamicObjectCollection entries) {
        entries.forEach(entry -> entry.set("srcentryid", 0L));
    }

    public static void addBillLink(DynamicObject srcBill, DynamicObject targetBill) {
        targetBill.set("srcbillid", srcBill.getPkValue());
    }
}
