/*
 * Builds the SQL that writes write-off amounts back to bills, and finds the bills that can be
 * matched against given bills. addWriteBack collects parameter rows grouped by database route and
 * SQL text for later batch execution. getMatchedBillByScheme reloads schemes and their type
 * configuration and reads the match groups built by WriteOffActions.flowGroup.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.business.engine.WriteOffActions;
import kd.mpscmm.mscommon.writeoff.business.engine.core.src.bo.WriteOffMatchGroup;

public class WriteOffHelpr {

    /**
     * 单据未核销金额减去 amount 的反写SQL，按单据的数据库路由归集：路由 → SQL → 参数行；amount 为负时加回
     */
    public static void addWriteBack(Map<String, Map<String, List<Object[]>>> sqlByRoute, WriteOffTypeConfig typeConfig,
                                    String billType, Object billId, BigDecimal amount) {
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
        // The type configuration names the amount field per bill type, and its alias is the table
        // column; the field must exist on the entity.
        String column = billEntityType.findProperty(typeConfig.getWfAmtField(billType)).getAlias();
        String sql = "UPDATE " + billEntityType.getAlias() + " SET " + column + " = " + column + " - ? WHERE fid = ?";
        // Every bill of one entity shares one SQL text, so rows collect in one list per route and
        // SQL; amount 50 lowers the column by 50, and -50 raises it by 50.
        sqlByRoute.computeIfAbsent(billEntityType.getDBRouteKey(), k -> new LinkedHashMap<>())
                .computeIfAbsent(sql, k -> new ArrayList<>()).add(new Object[]{amount, billId});
    }

    /**
     * 各方案下与所给单据匹配键相同的另一方未核销单据
     * @return 单据id → 另一方单据id
     */
    public static Map<Object, Set<Object>> getMatchedBillByScheme(List<Long> schemeIds, String entity, List<Object> billIds) {
        Map<Object, Set<Object>> matched = new HashMap<>(16);
        QFilter filter = new QFilter("id", QCP.in, schemeIds);
        for (DynamicObject scheme : BusinessDataServiceHelper.load("msmod_writeoffscheme", "matchfields,writeofftypeid", filter.toArray())) {
            WriteOffTypeConfig typeConfig = WriteOffTypeConfig.load(scheme.getLong("writeofftypeid"));
            WriteOffMatchGroup group = WriteOffActions.flowGroup(new HashMap<>(16), typeConfig, scheme, entity, billIds);
            // Side 0 is the main side in the group's key map, and 1 is the assist side.
            int side = typeConfig.isMain(entity) ? 0 : 1;
            for (List<List<Map<String, Object>>> sides : group.getKeyMap().values()) {
                for (Map<String, Object> bill : sides.get(side)) {
                    // Each bill on the given side gets an entry, empty when its key has nothing on
                    // the other side; sets merge across schemes.
                    Set<Object> others = matched.computeIfAbsent(bill.get("id"), k -> new HashSet<>());
                    sides.get(1 - side).forEach(other -> others.add(other.get("id")));
                }
            }
        }
        return matched;
    }
}
