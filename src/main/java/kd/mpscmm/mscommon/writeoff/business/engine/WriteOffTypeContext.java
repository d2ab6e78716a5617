/*
 * Holds one write-off type's pre-match results, filled by the preMatch action; the LinkedHashMap
 * keeps schemes in the order they were added.
 */
package kd.mpscmm.mscommon.writeoff.business.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个核销类别的执行上下文
 */
public class WriteOffTypeContext {

    /** 预匹配结果：方案id → 匹配键 → [主方单据行, 辅方单据行] */
    private final Map<Long, Map<String, List<List<Map<String, Object>>>>> preMatchMap = new LinkedHashMap<>();

    public Map<Long, Map<String, List<List<Map<String, Object>>>>> getPreMatchMap() {
        return preMatchMap;
    }
}
