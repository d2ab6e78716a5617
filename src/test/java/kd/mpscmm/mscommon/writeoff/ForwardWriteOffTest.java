/*
 * Runs forward write-off through the WriteOffService entry points and checks the resulting open
 * amounts and records against the shared fixture. The flow, JSON-id, manual and auto tests settle
 * R1 against supplier 1's payables in list order. The pre-match and matching tests check grouping
 * by key and pairing, and write nothing.
 */
package kd.mpscmm.mscommon.writeoff;

import static kd.mpscmm.mscommon.example.WriteOffExample.PAYABLE;
import static kd.mpscmm.mscommon.example.WriteOffExample.PAYMENT;
import static kd.mpscmm.mscommon.example.WriteOffExample.newBill;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

import org.junit.Test;

public class ForwardWriteOffTest extends WriteOffTestBase {

    @Test
    public void flowWriteOffWritesRecordsAndWritesBack() {
        DynamicObject[] bills = fixture(0L, RECORD);
        // R1's 120 settles P1's 100 and then 20 of P2; P3 (supplier 2) is untouched, giving open
        // amounts of 0, 30, 70 and 0.
        flow(bills[3]);
        assertOpen(bills, 0, 30, 70, 0);
        assertEquals("[P1/R1 100, P2/R1 20]", describe(all(RECORD)));
        // There is one task log, marked success and written back, and its snapshots are removed.
        DynamicObject[] logs = all("msmod_wftasklog");
        assertEquals(1, logs.length);
        assertEquals("success", logs[0].getString("status"));
        assertTrue(logs[0].getBoolean("writeback"));
        assertEquals(0, all("msmod_wfsnapshoot").length);
    }

    @Test
    public void ecEntryTakesIdsAsJsonArray() {
        DynamicObject[] bills = fixture(0L, RECORD);
        CommonParam param = new CommonParam();
        param.put("entitytype", PAYMENT);
        param.put("operationKey", "submit");
        // The ids arrive as a JSON array string rather than a list; the outcome matches flow.
        param.put("ids", "[" + bills[3].getPkValue() + "]");
        step("WriteOffService", param);
        assertOpen(bills, 0, 30, 70, 0);
    }

    @Test
    public void manualWriteOffCapsEachMapAndRollsBackOnFailure() {
        DynamicObject[] bills = fixture(0L, RECORD);
        Object typeId = all("msmod_writeofftype")[0].getPkValue();
        // The two maps are P1 30 with R1 30, and P2 80 with R1 100. Each map settles at most the
        // smaller open amount, so the second settles P2's 50, leaving R1 at 120 - 30 - 50 = 40.
        invoke("startManualWriteOff", typeId, null, null, Arrays.asList(amounts(bills[0], 30, bills[3], 30),
                amounts(bills[1], 80, bills[3], 100)), null);
        assertOpen(bills, 70, 0, 70, 40);
        assertEquals("[P1/R1 30, P2/R1 50]", describe(all(RECORD)));

        clean();
        bills = fixture(0L, RECORD, TestPlugin.class.getName());
        // With kdtxWfPlugin failing, the whole manual write-off throws the plugin's message and
        // leaves no records and every open amount as in the fixture.
        TestPlugin.failOn = "kdtxWfPlugin";
        try {
            invoke("startManualWriteOff", all("msmod_writeofftype")[0].getPkValue(), null, null,
                    Collections.singletonList(amounts(bills[0], 30, bills[3], 30)), null);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("kdtxWfPlugin failed", e.getMessage());
        }
        assertOpen(bills, 100, 50, 70, 120);
        assertEquals(0, all(RECORD).length);
    }

    @Test
    public void autoWriteOffTakesOpenBillsMeetingConditions() {
        DynamicObject[] bills = Arrays.copyOf(fixture(0L, RECORD), 5);
        // R2 (supplier 2, 30) falls outside the supplier 1 condition and stays at 30, while the
        // rest settle as in flow.
        bills[4] = newBill(PAYMENT, "R2", 2, 30);
        Map<String, Map<String, String>> conditions = new HashMap<>();
        conditions.put(PAYABLE, Collections.singletonMap("supplier", "1"));
        conditions.put(PAYMENT, Collections.singletonMap("supplier", "1"));
        invoke("startAutoManualWriteOff", all("msmod_writeofftype")[0].getPkValue(), null, null, conditions, null);
        assertOpen(bills, 0, 30, 70, 0, 30);
    }

    @Test
    public void preMatchGroupsBillsByKeyAndWritesNothing() {
        DynamicObject[] bills = fixture(0L, RECORD);
        // The result nests type id, then scheme id, then match key (the supplier value), then the
        // payable and payment rows with their open amounts.
        Map<Long, Object> result = (Map<Long, Object>) invoke("getPreMatchData", Collections.singletonList(bills[3].getPkValue()), PAYMENT, "submit");
        Object typeId = all("msmod_writeofftype")[0].getPkValue();
        Object schemeId = all("msmod_writeoffscheme")[0].getPkValue();
        Map<String, List<List<Map<String, Object>>>> keys = ((Map<Long, Map<String, List<List<Map<String, Object>>>>>) result.get(typeId)).get(schemeId);
        assertEquals("[[P1 100, P2 50], [R1 120]]", keys.get("1").stream().map(ForwardWriteOffTest::rows).collect(Collectors.toList()).toString());
        // Key 2 holds only P3 and no payment, and the open amounts are unchanged afterwards.
        assertEquals("[[P3 70], []]", keys.get("2").stream().map(ForwardWriteOffTest::rows).collect(Collectors.toList()).toString());
        assertOpen(bills, 100, 50, 70, 120);
    }

    @Test
    public void matchedBillsShareTheKey() {
        DynamicObject[] bills = fixture(0L, RECORD);
        Object schemeId = all("msmod_writeoffscheme")[0].getPkValue();
        Object matched = invoke("getMatchedBillByScheme", Collections.singletonList(schemeId), PAYMENT,
                Collections.singletonList(bills[3].getPkValue()));
        // R1 maps to the set of payables that share its supplier key, P1 and P2.
        assertEquals(Collections.singletonMap(bills[3].getPkValue(), new HashSet<>(Arrays.asList(bills[0].getPkValue(), bills[1].getPkValue()))), matched);
    }

    @Test
    public void matchingPairsFirstInFirstOutWithinAKey() {
        DynamicObject scheme = new DynamicObject(MetadataServiceHelper.getDataEntityType("msmod_writeoffscheme"));
        // The match key is supplier then org joined by #; true adds a row to the first side and
        // false to the second.
        WriteOffMatchGroup group = new WriteOffMatchGroup(null, DynamicObjectUtil.set(scheme, "matchfields", "supplier,org"));
        Object[][] bills = {{true, "P1", 1, 100}, {true, "P2", 1, 50}, {true, "P3", 2, 70}, {false, "R1", 1, 120}, {false, "R2", 1, 30},
            {false, "R3", 3, 10}};
        for (Object[] bill : bills) {
            DynamicObject object = new DynamicObject(MetadataServiceHelper.getDataEntityType(PAYABLE));
            Map<String, Object> row = new HashMap<>();
            row.put("billno", bill[1]);
            row.put(WriteOffMatchGroup.AMOUNT, new BigDecimal((Integer) bill[3]));
            group.add((Boolean) bill[0], DynamicObjectUtil.set(object, "supplier", bill[2], "org", 1L), row);
        }
        // Keys keep the order in which they were first seen: 1#1, then 2#1 (P3 only), then 3#1 (R3
        // only).
        assertEquals(Arrays.asList("1#1", "2#1", "3#1"), new ArrayList<>(group.getKeyMap().keySet()));
        // Within 1#1, P1 100 against R1 120 gives 100, P2 50 against R1's remaining 20 gives 20,
        // and P2's remaining 30 against R2 30 gives 30. Keys with only one side yield no pair.
        assertEquals("[P1/R1 100, P2/R1 20, P2/R2 30]", group.match().stream()
                .map(pair -> ((Map<?, ?>) pair[0]).get("billno") + "/" + ((Map<?, ?>) pair[1]).get("billno") + " " + pair[2])
                .collect(Collectors.toList()).toString());
        // match lowers the rows' amounts in place, so every row in 1#1 ends at 0.
        assertEquals("[[P1 0, P2 0], [R1 0, R2 0]]", group.getKeyMap().get("1#1").stream().map(ForwardWriteOffTest::rows).collect(Collectors.toList()).toString());
    }

    /**
     * One manual map, from bill id to the amount to settle.
     */
    private static Map<Object, BigDecimal> amounts(DynamicObject bill, int amount, DynamicObject other, int otherAmount) {
        Map<Object, BigDecimal> amounts = new HashMap<>();
        amounts.put(bill.getPkValue(), new BigDecimal(amount));
        amounts.put(other.getPkValue(), new BigDecimal(otherAmount));
        return amounts;
    }

    private static String describe(DynamicObject[] records) {
        return Arrays.stream(records).map(r -> r.getString("billno") + " " + r.getBigDecimal("wfamt").intValue()).collect(Collectors.toList()).toString();
    }

    /**
     * Formats each row as billno and amount.
     */
    private static String rows(List<Map<String, Object>> rows) {
        return rows.stream().map(r -> r.get("billno") + " " + ((BigDecimal) r.get(WriteOffMatchGroup.AMOUNT)).intValue())
                .collect(Collectors.toList()).toString();
    }
}
