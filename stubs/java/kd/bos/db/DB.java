/* Stand-in for the kd.bos platform (a host no registry serves): one in-memory H2 database for every route and the ORM. */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;

public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static final Set<String> TABLES = new HashSet<>();

    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    public static Connection open() throws SQLException {
        return DriverManager.getConnection(URL);
    }

    /** Runs on the thread's transaction, else on a connection of its own; a failure leaves the transaction to its caller. */
    public static <T> T run(Work<T> work) {
        TXHandle tx = TX.current();
        try {
            if (tx != null) {
                return work.run(tx.getConnection());
            }
            try (Connection connection = open()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * The route is ignored here and every batch runs on the one in-memory H2 database, whereas the
     * platform runs it on the database that the route names.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return run(connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                for (Object[] row : params) {
                    setParams(statement, row);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    public static void setParams(PreparedStatement statement, Object... values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            statement.setObject(i + 1, values[i]);
        }
    }

    public static String marks(Collection<?> values) {
        return String.join(",", Collections.nCopies(values.size(), "?"));
    }

    /** Creates an entity's tables from its metadata on first use, on a connection of its own. */
    public static synchronized void ensureTable(DynamicObjectType type) {
        if (TABLES.contains(type.getAlias())) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getAlias()).append(" (fid BIGINT PRIMARY KEY");
        if (type.getParent() != null) {
            sql.append(", fpid BIGINT, fseq INT");
        }
        type.getProperties().values().stream().filter(p -> !"id".equals(p.getName()))
                .forEach(p -> sql.append(", ").append(p.getAlias()).append(' ').append(p.getSqlType()));
        try (Connection connection = open(); Statement statement = connection.createStatement()) {
            statement.execute(sql.append(')').toString());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TABLES.add(type.getAlias());
        type.getEntries().values().forEach(DB::ensureTable);
    }
}
