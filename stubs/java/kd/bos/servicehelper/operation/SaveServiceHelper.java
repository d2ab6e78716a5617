/* Stand-in for the kd.bos platform (a host no registry serves): saves data objects to the H2 database. */
package kd.bos.servicehelper.operation;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.id.ID;

public class SaveServiceHelper {

    /** Inserts or updates each object and replaces its entry rows; an object or a row whose id is 0 gets a new id. */
    public static DynamicObject[] save(DynamicObject[] objects) {
        DB.run(connection -> {
            for (DynamicObject object : objects) {
                write(connection, object, null, 0);
            }
            return null;
        });
        return objects;
    }

    public static DynamicObject[] update(DynamicObject[] objects) {
        return save(objects);
    }

    private static void write(Connection connection, DynamicObject object, Object parentId, int seq) throws SQLException {
        DynamicObjectType type = object.getDataEntityType();
        DB.ensureTable(type);
        if (object.getLong("id") == 0L) {
            object.set("id", ID.genLongId());
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        type.getProperties().values().forEach(p -> {
            columns.add(p.getAlias());
            values.add(object.get(p.getName()));
        });
        if (parentId != null) {
            columns.add("fpid");
            values.add(parentId);
            columns.add("fseq");
            values.add(seq);
        }
        String sql = "MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY (fid) VALUES (" + DB.marks(values) + ")";
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            DB.setParams(statement, values.toArray());
            statement.executeUpdate();
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + entry.getAlias() + " WHERE fpid = ?")) {
                DB.setParams(statement, object.getPkValue());
                statement.executeUpdate();
            }
            int rowSeq = 0;
            for (DynamicObject row : object.getDynamicObjectCollection(entry.getName())) {
                write(connection, row, object.getPkValue(), ++rowSeq);
            }
        }
    }
}
