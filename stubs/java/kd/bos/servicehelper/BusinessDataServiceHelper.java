/* Stand-in for the kd.bos platform (a host no registry serves): loads data objects from the H2 database. */
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return load(type, Arrays.asList(pks), null);
    }

    /** Loads the objects that meet the filters, with id and the fields named ("entry.field" or "field"). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        Set<String> fields = new HashSet<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim().substring(field.trim().indexOf('.') + 1));
        }
        return load(EntityMetadataCache.getDataEntityType(entityName),
                QueryServiceHelper.queryPrimaryKeys(entityName, filters, null, -1), fields);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] objects = load(new Object[]{pk}, EntityMetadataCache.getDataEntityType(entityName));
        return objects.length == 0 ? null : objects[0];
    }

    /**
     * This stub has no cache, so each call reads the database again, whereas the platform serves
     * the object from its data cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    private static DynamicObject[] load(DynamicObjectType type, Collection<?> pks, Set<String> fields) {
        if (pks.isEmpty()) {
            return new DynamicObject[0];
        }
        DB.ensureTable(type);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        read(type, "fid", pks, fields, id -> {
            objects.put(id, new DynamicObject(type));
            return objects.get(id);
        });
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (fields == null || entry.getProperties().keySet().stream().anyMatch(fields::contains)) {
                read(entry, "fpid", objects.keySet(), fields,
                    id -> objects.get(id).getDynamicObjectCollection(entry.getName()).addNew());
            }
        }
        return objects.values().toArray(new DynamicObject[0]);
    }

    /** Reads the rows whose column is one of the keys into the objects that target gives for each key. */
    private static void read(DynamicObjectType type, String column, Collection<?> keys, Set<String> fields,
                             Function<Long, DynamicObject> target) {
        if (keys.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(keys);
        String sql = "SELECT * FROM " + type.getAlias() + " WHERE " + column + " IN (" + DB.marks(params) + ") ORDER BY "
                + (type.getParent() == null ? "fid" : "fpid, fseq");
        DB.run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                DB.setParams(statement, params.toArray());
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    DynamicObject object = target.apply(rs.getLong(column));
                    for (DynamicObjectType.DynamicProperty property : type.getProperties().values()) {
                        if (fields == null || fields.contains(property.getName()) || "id".equals(property.getName())) {
                            object.set(property.getName(), rs.getObject(property.getAlias()));
                        }
                    }
                }
            }
            return null;
        });
    }
}
