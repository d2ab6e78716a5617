/* Stand-in for the kd.bos platform (a host no registry serves): the type of an entity or of one of its entries. */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {

    private final String name;
    private final String alias;
    private final DynamicObjectType parent;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final Map<String, DynamicObjectType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name, String alias, DynamicObjectType parent) {
        this.name = name;
        this.alias = alias;
        this.parent = parent;
        addProperty("id", "long");
    }

    public String getName() {
        return name;
    }

    /** The table. */
    public String getAlias() {
        return alias;
    }

    /** The entity that holds this entry; null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public Map<String, DynamicProperty> getProperties() {
        return properties;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    public void addProperty(String field, String kind) {
        properties.put(field, new DynamicProperty(field, kind));
    }

    /** A header field, an entry field, or "entry.field". */
    public IDataEntityProperty findProperty(String path) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            DynamicObjectType entry = entries.get(path.substring(0, dot));
            return entry == null ? null : entry.findProperty(path.substring(dot + 1));
        }
        IDataEntityProperty property = properties.get(path);
        for (DynamicObjectType entry : entries.values()) {
            if (property == null) {
                property = entry.properties.get(path);
            }
        }
        return property;
    }

    public static class DynamicProperty implements IDataEntityProperty {

        private final String name;
        private final Class<?> type;
        private final String sqlType;
        private final Object defaultValue;

        DynamicProperty(String name, String kind) {
            this.name = name;
            switch (kind) {
                case "long":
                    type = Long.class;
                    sqlType = "BIGINT";
                    defaultValue = 0L;
                    break;
                case "decimal":
                    type = BigDecimal.class;
                    sqlType = "DECIMAL(23,10)";
                    defaultValue = BigDecimal.ZERO;
                    break;
                case "boolean":
                    type = Boolean.class;
                    sqlType = "BOOLEAN";
                    defaultValue = Boolean.FALSE;
                    break;
                case "date":
                    type = Date.class;
                    sqlType = "TIMESTAMP";
                    defaultValue = null;
                    break;
                default:
                    type = String.class;
                    sqlType = "VARCHAR";
                    defaultValue = "";
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getAlias() {
            // The column is always f followed by the field name in this stub, whereas on the
            // platform a field's alias comes from its metadata.
            return "f" + name;
        }

        @Override
        public Class<?> getPropertyType() {
            return type;
        }

        public String getSqlType() {
            return sqlType;
        }

        public Object getDefaultValue() {
            return defaultValue;
        }

        /** Numbers are kept as the field's own type. */
        public Object convert(Object value) {
            if (value instanceof Number && type == BigDecimal.class && !(value instanceof BigDecimal)) {
                return new BigDecimal(value.toString());
            }
            if (value instanceof Number && type == Long.class) {
                return ((Number) value).longValue();
            }
            return value;
        }
    }
}
