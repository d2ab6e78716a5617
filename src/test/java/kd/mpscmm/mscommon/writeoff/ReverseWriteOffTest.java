/*
 * Reverses a flow write-off of R1 through the WriteOffService entry points, by full reversal, by
 * single entry and by charge-off, and checks the records, open amounts, plugin calls and locks
 * afterwards. Charge-off keeps the original records and adds negated copies, so a repeated
 * charge-off must add nothing.
 */
package kd.mpscmm.mscommon.writeoff;

import static kd.mpscmm.mscommon.example.WriteOffExample.PAYMENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;

import org.junit.Test;

public class ReverseWriteOffTest extends WriteOffTestBase {

    @Test
    public void backWriteOffDeletesTheBillsRecords() {
        DynamicObject[] bills = fixture(0L, RECORD);
        flow(bills[3]);
        // An id with no write-off leaves both records. R1's id deletes them, restores the fixture
        // amounts, marks the task success and leaves no locks.
        invoke("backWriteOff", Collections.singletonList(-1L), PAYMENT, "unaudit");
        assertEquals(2, all(RECORD).length);
        invoke("backWriteOff", Collections.singletonList(bills[3].getPkValue()), PAYMENT, "unaudit");
        assertEquals(0, all(RECORD).length);
        assertOpen(bills, 100, 50, 70, 120);
        assertEquals("success", all("msmod_unwftask")[0].getString("status"));
        assertEquals(0, all("msmod_wflock").length);
    }

    @Test
    public void entryBackWriteOffReversesTheEntrysRecord() {
        DynamicObject[] bills = fixture(0L, RECORD);
        flow(bills[3]);
        DynamicObject record = all(RECORD)[0];
        // An unknown entry id changes nothing. The first record's entry (P1/R1 100) removes just
        // that record, giving P1 100 and R1 120 - 20 = 100.
        invoke("entryBackWriteOff", record.getPkValue(), -1L, RECORD, "entryBackWf");
        assertEquals(2, all(RECORD).length);
        invoke("entryBackWriteOff", record.getPkValue(), record.getDynamicObjectCollection("entry").get(0).getPkValue(), RECORD, "entryBackWf");
        assertEquals(1, all(RECORD).length);
        assertOpen(bills, 100, 30, 70, 100);
    }

    @Test
    public void chargeAgainstRecordKeepsFlagsAndReversesOnce() {
        DynamicObject[] bills = fixture(0L, RECORD, TestPlugin.class.getName());
        flow(bills[3]);
        List<Object> ids = Arrays.asList(Arrays.stream(all(RECORD)).map(DynamicObject::getPkValue).toArray());
        // The second charge-off of the same ids adds nothing: there are still four records and
        // each plugin call appears once.
        for (int i = 0; i < 2; i++) {
            invoke("chargeAgainstRecord", params("recordType", RECORD, "recordPk", ids));
        }
        DynamicObject[] records = all(RECORD);
        assertEquals(4, records.length);
        assertTrue(records[0].getDynamicObjectCollection("entry").get(0).getBoolean("e_hadwrittenoff"));
        // records[3] is the copy of P2/R1, so its amount is -20.
        assertEquals(-20, records[3].getBigDecimal("wfamt").intValue());
        assertOpen(bills, 100, 50, 70, 120);
        // The first two calls come from the flow; the reversal runs kdtxBackWfPlugin before the
        // charge-off delete hook.
        assertEquals(Arrays.asList("endWriteBack:P1/R1 P2/R1", "kdtxWfPlugin:P1/R1 P2/R1", "kdtxBackWfPlugin:P1/R1 P2/R1",
                "beforeWfRecordDelete(chargeOff):P1/R1 P2/R1"), TestPlugin.calls);
    }

    @Test
    public void chargeAgainstRecordByBillIdsFindsTheRecordsOfEveryTemplate() {
        for (String recordEntity : new String[]{RECORD, "msmod_demo_udrecord", "msmod_demo_lrrecord"}) {
            clean();
            DynamicObject[] bills = fixture(0L, recordEntity);
            flow(bills[3]);
            // Charges off by P1's id, then by R1's id; the second call adds no more records, so
            // each template ends with two originals and two copies.
            for (int i : new int[]{0, 3}) {
                invoke("chargeAgainstRecordByBillIds", params("billType", bills[i].getDataEntityType().getName(),
                        "billId", Collections.singletonList(bills[i].getPkValue())));
            }
            assertEquals(recordEntity, 4, all(recordEntity).length);
            assertOpen(bills, 100, 50, 70, 120);
        }
    }

    @Test
    public void feeShareTypesReverseThroughTheFeeShareSteps() {
        List<String> shared = capture("kd.fi.cal.mservice.CalNewFeeShareService");
        // With the HXLB_ACTUALFEE_SHARE type the flow logs one call to the cost service, and
        // neither the flow nor the reversal calls endWriteBack.
        DynamicObject[] bills = fixture(WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE, RECORD, TestPlugin.class.getName());
        flow(bills[3]);
        assertOpen(bills, 0, 30, 70, 0);
        assertEquals(1, shared.size());
        invoke("backWriteOff", Collections.singletonList(bills[3].getPkValue()), PAYMENT, "unaudit");
        assertOpen(bills, 100, 50, 70, 120);
        assertEquals(Arrays.asList("kdtxWfPlugin:P1/R1 P2/R1", "kdtxBackWfPlugin:P1/R1 P2/R1", "beforeWfRecordDelete:P1/R1 P2/R1"), TestPlugin.calls);
    }

    @Test
    public void aHeldLockRefusesTheReverse() {
        DynamicObject[] bills = fixture(0L, RECORD, TestPlugin.class.getName());
        flow(bills[3]);
        // The first attempt fails in the delete hook and keeps the record locks. With the hook no
        // longer failing, the second attempt is refused by the held lock, so the records and
        // settled amounts remain.
        TestPlugin.failOn = "beforeWfRecordDelete";
        for (String expected : new String[]{"beforeWfRecordDelete failed", "核销记录正在反核销"}) {
            try {
                invoke("backWriteOff", Collections.singletonList(bills[3].getPkValue()), PAYMENT, "unaudit");
                fail();
            } catch (IllegalStateException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(expected));
            }
            TestPlugin.failOn = null;
        }
        assertEquals(2, all(RECORD).length);
        assertOpen(bills, 0, 30, 70, 0);
    }

    /**
     * Builds a two-entry map for the charge-off calls.
     */
    private static Map<String, Object> params(String key, Object value, String otherKey, Object otherValue) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        params.put(otherKey, otherValue);
        return params;
    }
}
