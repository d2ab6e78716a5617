/*
 * Records reverse write-off tasks as msmod_unwftask rows through WriteOffLogHelper. createTask
 * stores a row with status new and returns its id; the update methods later move it to success or
 * fail.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

/**
 * 反核销任务
 */
public class UnWriteOffTaskHelper {

    public static final String ENTITY = "msmod_unwftask";

    public static Long createTask() {
        return WriteOffLogHelper.create(ENTITY, "status", WriteOffLogHelper.STATUS_NEW);
    }

    public static void updateSuccessTaskInfo(Long taskId) {
        WriteOffLogHelper.update(ENTITY, taskId, "status", WriteOffLogHelper.STATUS_SUCCESS);
    }

    public static void updateFailTaskInfo(Long taskId, Exception e) {
        WriteOffLogHelper.update(ENTITY, taskId, "status", WriteOffLogHelper.STATUS_FAIL, "failinfo", String.valueOf(e.getMessage()));
    }
}
