/* Stand-in for the kd.bos platform (a host no registry serves): queries the H2 database. */
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** The ids of the objects that meet every filter; an entry filter holds when one entry row meets it whole. */
    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int top) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DB.ensureTable(type);
        Set<String> joins = new LinkedHashSet<>();
        List<Object> params = new ArrayList<>();
        StringBuilder where = new StringBuilder("1 = 1");
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            where.append(" AND (").append(filter.toSql(type, joins, params)).append(')');
        }
        StringBuilder sql = new StringBuilder("SELECT DISTINCT h.fid FROM ").append(type.getAlias()).append(" h");
        for (String entry : joins) {
            sql.append(" LEFT JOIN ").append(type.getEntries().get(entry).getAlias()).append(" j_").append(entry)
                    .append(" ON j_").append(entry).append(".fpid = h.fid");
        }
        sql.append(" WHERE ").append(where).append(" ORDER BY h.fid");
        return DB.run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                DB.setParams(statement, params.toArray());
                ResultSet rs = statement.executeQuery();
                List<Object> ids = new ArrayList<>();
                while (rs.next() && (top < 0 || ids.size() < top)) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            }
        });
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(entityName, selectFields, filters)));
        return rows;
    }
}
