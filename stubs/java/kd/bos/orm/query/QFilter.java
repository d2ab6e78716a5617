/* Stand-in for the kd.bos platform (a host no registry serves): a filter, turned into a WHERE clause with its values as parameters. */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Grouped left to right: a.or(b).and(c) is (a OR b) AND c. "entry.field" names an entry row, joined as j_entry;
     * the entries used are added to joins.
     */
    public String toSql(DynamicObjectType type, Set<String> joins, List<Object> params) {
        String sql = condition(type, joins, params);
        for (Object[] nest : nests) {
            sql = "(" + sql + ") " + nest[0] + " (" + ((QFilter) nest[1]).toSql(type, joins, params) + ")";
        }
        return sql;
    }

    private String condition(DynamicObjectType type, Set<String> joins, List<Object> params) {
        int dot = property.indexOf('.');
        String table = "h";
        if (dot > 0) {
            table = "j_" + property.substring(0, dot);
            joins.add(property.substring(0, dot));
        }
        String column = table + "." + type.findProperty(property).getAlias();
        if (QCP.in.equals(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
            params.addAll(values);
            return values.isEmpty() ? "1 = 0" : column + " IN (" + DB.marks(values) + ")";
        }
        params.add(value);
        return column + " " + cp + " ?";
    }
}
