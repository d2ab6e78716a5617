/* Stand-in for the kd.bos platform (a host no registry serves): a list of rows, such as an object's entry. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final transient DynamicObjectType type;
    private final transient DynamicObject owner;

    public DynamicObjectCollection(DynamicObjectType type, DynamicObject owner) {
        this.type = type;
        this.owner = owner;
    }

    /** Adds an empty row of the collection's type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        row.parent = owner;
        add(row);
        return row;
    }
}
