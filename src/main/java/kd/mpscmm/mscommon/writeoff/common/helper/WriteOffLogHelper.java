/*
 * Stores and updates rows of platform entities as field/value pairs, and here serves task logs.
 * create builds a new object of the entity, saves it and returns its primary key. update loads the
 * row by id, sets the pairs and saves it. The log methods set the status, failure text, write-back
 * flag and route of msmod_wftasklog rows.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DynamicObjectUtil;

/**
 * 核销任务日志
 */
public class WriteOffLogHelper {

    public static final String ENTITY = "msmod_wftasklog";
    public static final String STATUS_NEW = "new";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAIL = "fail";

    /** 新建一行数据，fieldValues：字段, 值…，返回id */
    public static Long create(String entity, Object... fieldValues) {
        DynamicObject row = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        SaveServiceHelper.save(new DynamicObject[]{DynamicObjectUtil.set(row, fieldValues)});
        return (Long) row.getPkValue();
    }

    public static void update(String entity, Object id, Object... fieldValues) {
        // An id with no stored row loads nothing, so the update does nothing.
        for (DynamicObject row : BusinessDataServiceHelper.load(new Object[]{id}, MetadataServiceHelper.getDataEntityType(entity))) {
            SaveServiceHelper.save(new DynamicObject[]{DynamicObjectUtil.set(row, fieldValues)});
        }
    }

    public static boolean isSuccessWriteBack(long logId) {
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, ENTITY);
        // A missing log counts as not written back.
        return log != null && log.getBoolean("writeback");
    }

    public static void updateTaskLogWriteBack(long logId, String dbRoute) {
        update(ENTITY, logId, "writeback", Boolean.TRUE, "dbroute", dbRoute);
    }

    public static void updateTaskLogSuccess(long logId) {
        update(ENTITY, logId, "status", STATUS_SUCCESS);
    }

    public static void updateTaskLogFail(long logId, Exception e) {
        // String.valueOf stores "null" for an exception without a message.
        update(ENTITY, logId, "status", STATUS_FAIL, "failinfo", String.valueOf(e.getMessage()));
    }

    /**
     * Has the same effect as updateTaskLogFail.
     */
    public static void updateTaskLogFailInfo(long logId, Exception e) {
        updateTaskLogFail(logId, e);
    }
}
