/* Stand-in for the kd.bos platform (a host no registry serves): a data object, its fields and entry rows. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        type.getProperties().forEach((name, property) -> values.put(name, property.getDefaultValue()));
        type.getEntries().forEach((name, entry) -> values.put(name, new DynamicObjectCollection(entry, this)));
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The object that holds this entry row; null for an entity's object. */
    public DynamicObject getParent() {
        return parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        DynamicObjectType.DynamicProperty property = type.getProperties().get(name);
        values.put(name, property == null ? value : property.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) get(name);
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(get(name));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
