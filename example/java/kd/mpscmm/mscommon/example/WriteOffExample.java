/*
 * Runs one flow write-off from start to finish. main saves the type first, then the scheme,
 * because the scheme needs the type's primary key. It then saves the bills and calls the service
 * with the payment's id only after that, so every step refers to saved ids. The service changes
 * open amounts in its own transactions, so main reads every bill again rather than trusting the
 * copies it holds.
 */
package kd.mpscmm.mscommon.example;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * Example: plays the calling apps' part. It sets up a write-off type (payables main, payments assist, records in
 * msmod_demo_wfrecord), a scheme matching on supplier and four bills, runs a flow write-off of the payment through the
 * micro-service and prints the bills' open amounts and the records.
 */
public class WriteOffExample {

    public static final String PAYABLE = "msmod_demo_payable";
    public static final String PAYMENT = "msmod_demo_payment";

    public static void main(String[] args) {
        DynamicObject type = newType(0L, "msmod_demo_wfrecord");
        newScheme(type, "supplier");
        // Amounts are whole units turned into BigDecimal. P3 has supplier 2, while the other bills
        // share supplier 1, which is the scheme's match field.
        DynamicObject[] bills = {newBill(PAYABLE, "P1", 1, 100), newBill(PAYABLE, "P2", 1, 50), newBill(PAYABLE, "P3", 2, 70),
            newBill(PAYMENT, "R1", 1, 120)};
        // The last three arguments go to startWriteOff in order: the id list, the entity name and
        // the operation key. PAYMENT is the assist side of the type, so the flow loader puts R1 on
        // that side and open payables on the other.
        DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", "startWriteOff",
                Collections.singletonList(bills[3].getPkValue()), PAYMENT, "submit");
        for (DynamicObject bill : bills) {
            // The array holds the objects returned by save, which are not changed by the service,
            // so each bill is read again by primary key and entity name.
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDataEntityType().getName());
            // stripTrailingZeros followed by toPlainString prints a stored 100.00 as 100 and never
            // in exponent form.
            System.out.println(bill.getString("billno") + " open " + bill.getBigDecimal("unwfamount").stripTrailingZeros().toPlainString());
        }
        // A null filter loads every record row, with only the bill number and amount fields.
        for (DynamicObject record : BusinessDataServiceHelper.load("msmod_demo_wfrecord", "billno,wfamt", null)) {
            System.out.println("record " + record.getString("billno") + " " + record.getBigDecimal("wfamt").stripTrailingZeros().toPlainString());
        }
    }

    /** A write-off type: payables main, payments assist, both on unwfamount; a preset id, or 0 for a new one. */
    public static DynamicObject newType(long id, String recordEntity, String... pluginClasses) {
        DynamicObject type = new DynamicObject(MetadataServiceHelper.getDataEntityType("msmod_writeofftype"));
        // Properties are passed as name and value pairs; id 0 gives the number demo0.
        DynamicObjectUtil.set(type, "id", id, "number", "demo" + id, "name", "应付付款核销", "writeoffrecordbill", recordEntity);
        // Each bill type gets one bill entry. Only the payable row is main, and both rows name
        // unwfamount as the field the engine filters and deducts.
        for (String billType : new String[]{PAYABLE, PAYMENT}) {
            DynamicObjectUtil.set(type.getDynamicObjectCollection("writeoffbillentry").addNew(),
                    "writeoffbilltype", billType, "ismain", PAYABLE.equals(billType), "wfamtfield", "unwfamount");
        }
        // Each plugin class becomes one plugin row; main passes none.
        for (String pluginClass : pluginClasses) {
            type.getDynamicObjectCollection("pluginentry").addNew().set("pluginclass", pluginClass);
        }
        return save(type);
    }

    public static DynamicObject newScheme(DynamicObject type, String matchFields) {
        DynamicObject scheme = new DynamicObject(MetadataServiceHelper.getDataEntityType("msmod_writeoffscheme"));
        // matchfields is a comma list that the loaders append to the fields they load; the scheme
        // number is always "scheme".
        return save(DynamicObjectUtil.set(scheme, "number", "scheme", "writeofftypeid", type.getPkValue(), "matchfields", matchFields));
    }

    public static DynamicObject newBill(String billType, String billNo, long supplier, int amount) {
        DynamicObject bill = new DynamicObject(MetadataServiceHelper.getDataEntityType(billType));
        return save(DynamicObjectUtil.set(bill, "billno", billNo, "org", 1L, "supplier", supplier, "unwfamount", new BigDecimal(amount)));
    }

    private static DynamicObject save(DynamicObject object) {
        // Saves one object and returns the saved copy, whose primary key the later calls use.
        return SaveServiceHelper.save(new DynamicObject[]{object})[0];
    }
}
