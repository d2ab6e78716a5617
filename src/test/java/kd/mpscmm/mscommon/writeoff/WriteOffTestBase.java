/*
 * Shared base for the write-off tests. Before each test it truncates every table in the PUBLIC
 * schema and resets TestPlugin's static state. It also offers helpers that build the standard
 * fixture, call WriteOffService methods or single step services by name, and read back rows, open
 * amounts and log messages.
 */
package kd.mpscmm.mscommon.writeoff;

import static kd.mpscmm.mscommon.example.WriteOffExample.PAYABLE;
import static kd.mpscmm.mscommon.example.WriteOffExample.PAYMENT;
import static kd.mpscmm.mscommon.example.WriteOffExample.newBill;
import static kd.mpscmm.mscommon.example.WriteOffExample.newScheme;
import static kd.mpscmm.mscommon.example.WriteOffExample.newType;
import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.junit.Before;

/** Empties every table before each test; helpers shared by the tests. */
public abstract class WriteOffTestBase {

    protected static final String RECORD = "msmod_demo_wfrecord";

    @Before
    public void clean() {
        DB.run(connection -> {
            try (Statement statement = connection.createStatement()) {
                List<String> tables = new ArrayList<>();
                // Table names are collected first and truncated only after the loop over the
                // result set ends.
                ResultSet rs = statement.executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'");
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
                for (String table : tables) {
                    statement.execute("TRUNCATE TABLE " + table);
                }
            }
            return null;
        });
        // TestPlugin keeps its state in statics, so it is reset here too; a test that calls clean
        // partway through also loses its earlier calls.
        TestPlugin.calls.clear();
        TestPlugin.received.clear();
        TestPlugin.failOn = null;
    }

    /** Type (records in recordEntity), scheme on supplier, P1 100, P2 50 (supplier 1), P3 70 (supplier 2), R1 120 (supplier 1). */
    protected static DynamicObject[] fixture(long typeId, String recordEntity, String... plugins) {
        newScheme(newType(typeId, recordEntity, plugins), "supplier");
        return new DynamicObject[]{newBill(PAYABLE, "P1", 1, 100), newBill(PAYABLE, "P2", 1, 50), newBill(PAYABLE, "P3", 2, 70),
            newBill(PAYMENT, "R1", 1, 120)};
    }

    protected static Object invoke(String method, Object... args) {
        // Invokes the named method of the mscommon WriteOffService with the args as given.
        return DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "WriteOffService", method, args);
    }

    protected static void flow(DynamicObject bill) {
        // Starts the flow write-off for one bill as a submit of that bill.
        invoke("startWriteOff", Collections.singletonList(bill.getPkValue()), bill.getDataEntityType().getName(), "submit");
    }

    protected static void step(String service, Object param) {
        // Runs one named step service on route scm; the tests pass a WfParam, BackWfParam or
        // CommonParam.
        ECServiceHelper.execute("test", "test", "mpscmm", "mscommon", "scm", service, param);
    }

    protected static DynamicObject reload(DynamicObject object) {
        return BusinessDataServiceHelper.loadSingle(object.getPkValue(), object.getDataEntityType().getName());
    }

    protected static void assertOpen(DynamicObject[] bills, int... open) {
        for (int i = 0; i < open.length; i++) {
            // Checks only the first open.length bills, reloading each and comparing unwfamount as
            // an int; the billno labels any failure.
            assertEquals(bills[i].getString("billno"), open[i], reload(bills[i]).getBigDecimal("unwfamount").intValue());
        }
    }

    protected static DynamicObject[] all(String entity) {
        // Loads every row of the entity by the keys queried without a filter.
        return BusinessDataServiceHelper.load(QueryServiceHelper.queryPrimaryKeys(entity, null, null, -1).toArray(),
                EntityMetadataCache.getDataEntityType(entity));
    }

    /** The messages that the named log writes from now on. */
    protected static List<String> capture(String logName) {
        List<String> messages = new ArrayList<>();
        // The handler appends each record's raw message, so the returned list keeps filling as the
        // logger writes.
        Logger.getLogger(logName).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return messages;
    }
}
