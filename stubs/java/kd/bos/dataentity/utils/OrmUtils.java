/* Stand-in for the kd.bos platform (a host no registry serves): copies a data object with its entry rows. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class OrmUtils {

    /** A deep copy; with clearPrimaryKey the copy's and its rows' ids are 0, so saving gives new ones. */
    public static Object clone(DynamicObject source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        DynamicObject copy = new DynamicObject(source.getDataEntityType());
        copy(source, copy, clearPrimaryKey);
        return copy;
    }

    private static void copy(DynamicObject source, DynamicObject copy, boolean clearPrimaryKey) {
        source.getDataEntityType().getProperties().keySet().forEach(name -> copy.set(name, source.get(name)));
        if (clearPrimaryKey) {
            copy.set("id", 0L);
        }
        for (String entry : source.getDataEntityType().getEntries().keySet()) {
            for (DynamicObject row : source.getDynamicObjectCollection(entry)) {
                copy(row, copy.getDynamicObjectCollection(entry).addNew(), clearPrimaryKey);
            }
        }
    }
}
