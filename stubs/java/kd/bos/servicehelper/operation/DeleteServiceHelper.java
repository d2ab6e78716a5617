/* Stand-in for the kd.bos platform (a host no registry serves): deletes data objects with their entry rows. */
package kd.bos.servicehelper.operation;

import java.sql.PreparedStatement;
import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;

public class DeleteServiceHelper {

    public static int delete(DynamicObjectType type, Object[] pks) {
        if (pks.length == 0) {
            return 0;
        }
        DB.ensureTable(type);
        String in = " IN (" + DB.marks(Arrays.asList(pks)) + ")";
        return DB.run(connection -> {
            for (DynamicObjectType entry : type.getEntries().values()) {
                try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + entry.getAlias() + " WHERE fpid" + in)) {
                    DB.setParams(statement, pks);
                    statement.executeUpdate();
                }
            }
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + type.getAlias() + " WHERE fid" + in)) {
                DB.setParams(statement, pks);
                return statement.executeUpdate();
            }
        });
    }
}
