/* Stand-in for the kd.bos platform (a host no registry serves): an entity's metadata. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

    private final String dbRouteKey;
    private final String inheritPath;

    public MainEntityType(String name, String dbRouteKey, String inheritPath) {
        super(name, "t_" + name, null);
        this.dbRouteKey = dbRouteKey;
        this.inheritPath = inheritPath;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** The entities it inherits from, nearest first, comma-separated. */
    public String getInheritPath() {
        return inheritPath;
    }
}
