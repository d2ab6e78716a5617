/*
 * Keeps mutex rows in msmod_wflock keyed by lockkey: lock inserts one row per key, releaseLock
 * deletes them, and held finds the rows already present.
 */
package kd.mpscmm.mscommon.writeoff.common.lock;

import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;

/**
 * 核销记录互斥锁，锁行存于 msmod_wflock
 */
public class MutexLockUtils {

    private static final String ENTITY = "msmod_wflock";

    /** 全部加锁；有一个已被锁定则都不加，抛出异常 */
    public static synchronized void lock(Set<String> lockKeys) {
        // If any key is already held, no row is added for any key, and the exception lists all
        // requested keys.
        if (!held(lockKeys).isEmpty()) {
            throw new IllegalStateException("核销记录正在反核销，请稍后再试：" + lockKeys);
        }
        lockKeys.forEach(lockKey -> WriteOffLogHelper.create(ENTITY, "lockkey", lockKey));
    }

    public static void releaseLock(Set<String> lockKeys) {
        // Deletes only keys that currently have rows; absent keys are ignored.
        DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(ENTITY), held(lockKeys).toArray());
    }

    private static List<Object> held(Set<String> lockKeys) {
        return QueryServiceHelper.queryPrimaryKeys(ENTITY, new QFilter("lockkey", QCP.in, lockKeys).toArray(), null, -1);
    }
}
