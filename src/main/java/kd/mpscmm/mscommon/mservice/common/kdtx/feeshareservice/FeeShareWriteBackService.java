/*
 * Applies the batched write-back SQL carried in the request, records that the write-back has
 * happened, then deletes the snapshot records and marks the task log as succeeded. The SQL and its
 * log update commit together in a new transaction that does not depend on the caller's. On a
 * retry, the isSuccessWriteBack check skips the SQL, so a run that failed only at snapshot
 * deletion repeats just the deletion. Snapshot deletion uses a separate new transaction. Every
 * failure is recorded with updateTaskLogFailInfo and rethrown.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.feeshareservice;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * <b> FeeShareWriteBackService </b>
 * <p>
 * 费用分摊核销反写引擎服务：WriteOffWriteBackService，用于
 * （1）在新事务中执行反写SQL并记录反写状态；<br/>
 * （2）删除核销快照并更新任务日志。<br/>
 *
 */
public class FeeShareWriteBackService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(FeeShareWriteBackService.class);

    /**
     * 结束核销反写
     */
    private final static String END_WRITE_BACK = "endWriteBack";

    /**
     * 业务执行
     *
     * @param param      执行方法的请求参数
     * @param otherParam 其他参数，没用到
     * @return 始终返回 null
     * @throws Exception 执行过程中的异常信息.
     */
    @Override
    protected DtxResponse doExecute(Object param, Object otherParam) throws Exception {
        try (TraceSpan span = Tracer.create("BackWriteService", "doExecute");) {
            doBackWriteService((WfParam) param);
        }
        return null;
    }

    private void doBackWriteService(WfParam param) {
        logger.info("BackWriteService请求参数：" + JSONObject.toJSONString(param));
        CommonHelper.setUserId();
        long logId = param.getLogId();
        try {
            // This guard is what makes repeated calls safe for non-idempotent SQL: once the
            // write-back is logged as done, the batches never run again for this log id.
            if (!WriteOffLogHelper.isSuccessWriteBack(logId)) {
                // requiresNew commits the SQL on its own, so a later failure in the caller's
                // transaction does not undo it.
                try (TXHandle tx = TX.requiresNew();) {
                    try {
                        executeSQLWithParam(param);
                        // Inside the same transaction as the SQL, so the write-back mark and the
                        // data changes commit or roll back together.
                        WriteOffLogHelper.updateTaskLogWriteBack(logId, param.getDbRout());
                    } catch (Exception e) {
                        // Marks the rollback before rethrowing, so closing the handle discards
                        // both the SQL and the log update.
                        tx.markRollback();
                        throw e;
                    }
                }
            } else {
                logger.info("BackWriteService 反写已经执行成功。 logid：" + logId);
            }
            // Runs after either branch, so a retry that skips the SQL still deletes the snapshots.
            deleteSnap(param);
            WriteOffLogHelper.updateTaskLogSuccess(logId);
        } catch (Exception e) {
            WriteOffLogHelper.updateTaskLogFailInfo(logId, e);
            throw e;
        }
    }

    // 按“核销类别#单据标识”分组，调用插件服务的结束反写
    private void doBackPlugin(WfParam ecParam) {
        String dbRout = ecParam.getDbRout();
        Map<String, List<Object>> recordSerMap = ecParam.getRecordMap();
        if (recordSerMap == null || recordSerMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, List<Object>> entry : recordSerMap.entrySet()) {
            // A key of "123#bill" gives type id 123 and bill number "bill". A key without '#'
            // fails on keys[1], and a non-numeric first part throws NumberFormatException.
            String[] keys = entry.getKey().split("#");
            Long wfTypeId = Long.valueOf(keys[0]);
            String billNumber = keys[1];
            List<Object> ids = entry.getValue();
            // Groups with no ids are skipped rather than sending an empty request.
            if (CollectionUtils.isEmpty(ids)) {
                continue;
            }
            WfParam params = new WfParam();
            params.setDbRout(dbRout);
            // The type id travels in the value field as text, and the method name selects the
            // end-of-write-back step.
            params.setValue(String.valueOf(wfTypeId));
            params.setBillNumber(billNumber);
            params.setPluginMethodName(END_WRITE_BACK);
            params.setIds(ids);
            params.setWfExtParams(ecParam.getWfExtParams());
            // Each non-empty group triggers a separate call to WriteOffPluginService on the
            // request's database route.
            ECServiceHelper.execute("msmod_writeoff", "msmod_writeoff_plugin",
                    "mpscmm", "mscommon",
                    ecParam.getDbRout(), "WriteOffPluginService", params);
        }
    }

    /**
     * 删除快照
     *
     * @param ecParam
     */
    private void deleteSnap(WfParam ecParam) {
        Set<Long> snapIds = ecParam.getSnapShootIds();
        try (TXHandle txHandle = TX.requiresNew();) {
            try {
                // With a null or empty id set, nothing is deleted, but the transaction still opens
                // and the caller still logs success.
                if (snapIds != null && !snapIds.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY),
                            snapIds.toArray());
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // Logs any failure, including one that was rolled back, before passing it on to
            // doBackWriteService.
            logger.error(e);
            throw e;
        }
        logger.info("BackWriteService删除快照完成");
    }

    /**
     * 按路由批量执行SQL
     *
     * @param ecParam
     */
    private void executeSQLWithParam(WfParam ecParam) {
        String dbRout = ecParam.getDbRout();
        DBRoute route = new DBRoute(dbRout);
        Map<String, List<Object[]>> paramMap = ecParam.getParam();
        // Each map key is one SQL statement and its value is the list of parameter rows. Each
        // statement runs as one batch, in the map's iteration order, all on the same route.
        for (Map.Entry<String, List<Object[]>> entry : paramMap.entrySet()) {
            executeSQL(route, entry);
        }
    }

    private void executeSQL(DBRoute route, Map.Entry<String, List<Object[]>> entry) {
        // For a key "update t set a=? where id=?" with rows [1,10] and [2,11], both rows run as
        // one batch on the route.
        DB.executeBatch(route, entry.getKey(), entry.getValue());
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        // Built from the class name and the parameter, so repeated delivery of the same request
        // maps to the same idempotency entry.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

}
