/* Stand-in for the kd.bos platform (a host no registry serves): a transaction that commits at close unless marked for rollback. */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {

    private final TXHandle outer;
    private final Connection connection;
    private boolean rollback;

    TXHandle(TXHandle outer) {
        this.outer = outer;
        try {
            // An inner handle reuses the outer connection and rollback flag, whereas the
            // platform's requiresNew opens a separate transaction.
            connection = outer != null ? outer.connection : DB.open();
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        TX.CURRENT.set(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void markRollback() {
        if (outer != null) {
            outer.markRollback();
        } else {
            rollback = true;
        }
    }

    @Override
    public void close() {
        TX.CURRENT.set(outer);
        if (outer != null) {
            return;
        }
        try {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.close();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
