/*
 * Groups one write-off type's main and assist bill rows under one scheme by match key, then pairs
 * them. Callers add rows with add and then call match. match pairs rows first-in first-out within
 * each key and lowers each row's amount entry in place. The row maps are therefore shared state,
 * and a second match call sees only what remains.
 */
package kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;

/**
 * 一个核销类别、一个核销方案下的主方和辅方单据
 */
public class WriteOffMatchGroup {

    public static final String AMOUNT = "amount";

    private final WriteOffTypeConfig typeConfig;

    private final DynamicObject scheme;

    /** 匹配键 → [主方单据行, 辅方单据行]，按加入顺序 */
    private final Map<String, List<List<Map<String, Object>>>> keyMap = new LinkedHashMap<>();

    public WriteOffMatchGroup(WriteOffTypeConfig typeConfig, DynamicObject scheme) {
        this.typeConfig = typeConfig;
        this.scheme = scheme;
    }

    public WriteOffTypeConfig getTypeConfig() {
        return typeConfig;
    }

    public DynamicObject getScheme() {
        return scheme;
    }

    public Map<String, List<List<Map<String, Object>>>> getKeyMap() {
        return keyMap;
    }

    /** 单据行按方案匹配字段的值归入匹配键 */
    public void add(boolean main, DynamicObject bill, Map<String, Object> billRow) {
        // The scheme's matchfields is a comma list; each field is trimmed, read from the bill and
        // joined with #, so fields "org, customer" with values A and B give key "A#B".
        String key = Arrays.stream(scheme.getString("matchfields").split(","))
                .map(field -> bill.getString(field.trim())).collect(Collectors.joining("#"));
        keyMap.computeIfAbsent(key, k -> Arrays.asList(new ArrayList<>(), new ArrayList<>())).get(main ? 0 : 1).add(billRow);
    }

    /**
     * 同一匹配键下主方和辅方先进先出配对，每对核销两者未核销金额的较小者，直到一方用完
     * @return [主方单据行, 辅方单据行, 核销金额]
     */
    public List<Object[]> match() {
        List<Object[]> pairs = new ArrayList<>();
        for (List<List<Map<String, Object>>> sides : keyMap.values()) {
            Iterator<Map<String, Object>> mains = sides.get(0).iterator();
            Iterator<Map<String, Object>> assists = sides.get(1).iterator();
            Map<String, Object> main = next(mains);
            Map<String, Object> assist = next(assists);
            while (main != null && assist != null) {
                // Each pair settles the smaller remaining amount. Example: mains m1=100, m2=30 and
                // assists a1=70, a2=80 give (m1,a1,70), (m1,a2,30), (m2,a2,30), leaving 20 on a2.
                BigDecimal amount = amount(main).min(amount(assist));
                pairs.add(new Object[]{main, assist, amount});
                main.put(AMOUNT, amount(main).subtract(amount));
                assist.put(AMOUNT, amount(assist).subtract(amount));
                // A side advances only when its current row reaches zero, and next skips rows
                // already at zero or below; the key ends once either side runs out.
                main = amount(main).signum() > 0 ? main : next(mains);
                assist = amount(assist).signum() > 0 ? assist : next(assists);
            }
        }
        return pairs;
    }

    private static Map<String, Object> next(Iterator<Map<String, Object>> billRows) {
        while (billRows.hasNext()) {
            Map<String, Object> billRow = billRows.next();
            if (amount(billRow).signum() > 0) {
                return billRow;
            }
        }
        return null;
    }

    private static BigDecimal amount(Map<String, Object> billRow) {
        return (BigDecimal) billRow.get(AMOUNT);
    }
}
