/*
 * Applies a write-off's prepared write-back SQL to one database route, then cleans up and starts
 * follow-up plugin calls. doExecute first checks the task log. Only when
 * WriteOffLogHelper.isSuccessWriteBack is false does it run every SQL batch in WfParam.getParam
 * and record the write-back, both in one new transaction. It then deletes the snapshot records and
 * sends one WriteOffPluginService call per record-map entry whose write-off type has an
 * end-write-back plugin on this route. Last, it marks the task successful; a failure in any step
 * records failure info on the log id and is rethrown.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.wfservice;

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
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.common.consts.WfSnapShootConst;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

import org.apache.commons.collections.CollectionUtils;

/**
 * <p>
 *     EC服务-反写服务。
 * </p>
 */
public class BackWriteService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(BackWriteService.class);

    private static final String END_WRITE_BACK = "endWriteBack";

    @Override
    protected DtxResponse doExecute(Object requestParam, Object requestContext) throws Exception {

        WfParam ecParam = (WfParam)requestParam;

        CommonHelper.setUserId();

        long logId = ecParam.getLogId();

        logger.info("开始执行BackWriteService请求反写库：" + ecParam.getDbRout());
        try (TraceSpan traceSpan = Tracer.create("BackWriteService", "doExecute")) {
            // Checking the log lets a repeated call skip SQL that has already committed. The
            // snapshot deletion and plugin calls below still run again.
            if (!WriteOffLogHelper.isSuccessWriteBack(logId)) {
                // The SQL batches and the write-back log update share this new transaction. Any
                // exception marks it for rollback before it is rethrown, so neither is committed
                // alone.
                try (TXHandle txHandle = TX.requiresNew()) {
                    try {
                        executeSQLWithParam(ecParam);
                        WriteOffLogHelper.updateTaskLogWriteBack(logId, ecParam.getDbRout());
                    } catch (Exception e) {
                        txHandle.markRollback();
                        throw e;
                    }
                }
            } else {
                logger.info("BackWriteService 反写已经执行成功。 logid：" + logId);
            }

            deleteSnap(ecParam);
            doBackPlugin(ecParam);

            WriteOffLogHelper.updateTaskLogSuccess(logId);
        } catch (Exception e){
            WriteOffLogHelper.updateTaskLogFailInfo(logId, e);
            throw e;
        }
        logger.info("结束执行BackWriteService。");


        return null;
    }

    private void doBackPlugin(WfParam ecParam) {
        String dbRout = ecParam.getDbRout();
        Map<String, List<Object>> recordSerMap = ecParam.getRecordMap();
        if (recordSerMap == null || recordSerMap.isEmpty()) {
            return;
        }

        for (Map.Entry<String, List<Object>> entry : recordSerMap.entrySet()) {
            // Keys take the form wfTypeId#billNumber; for example, 1001#somebill gives type id
            // 1001 and bill number somebill.
            String[] keys = entry.getKey().split("#");
            Long wfTypeId = Long.valueOf(keys[0]);
            // Types with no end-write-back plugin for this route are skipped, as are entries whose
            // id list is null or empty.
            if (!WfPluginExtFactory.isEndWriteBack(wfTypeId, dbRout)) {
                logger.info("wfTypeId:" + wfTypeId + ",dbRout:" + dbRout + " 未配置EndWritBack插件，不需要执行反写后置插件逻辑。");
                continue;
            }

            String billNumber = keys[1];
            List<Object> ids = entry.getValue();
            if (CollectionUtils.isEmpty(ids)) {
                continue;
            }

            // WriteOffPluginService branches on the endWriteBack method name and reads the type id
            // back from value, so these fields must stay in step with that service.
            WfParam params = new WfParam();
            params.setDbRout(dbRout);
            params.setValue(String.valueOf(wfTypeId));
            params.setBillNumber(billNumber);
            params.setPluginMethodName(END_WRITE_BACK);
            params.setIds(ids);
            params.setWfExtParams(ecParam.getWfExtParams());
            // Each qualifying entry is a separate call, routed to the same database route as this
            // write-back.
            ECServiceHelper.execute(
                    "msmod_writeoff",
                    "msmod_writeoff_plugin",
                    "mpscmm",
                    "mscommon",
                    ecParam.getDbRout(),
                    "WriteOffPluginService",
                    params);
        }


    }

    private void deleteSnap(WfParam ecParam) {
        // 删除快照
        Set<Long> snapIds = ecParam.getSnapShootIds();
        // The deletion runs in its own new transaction. A null or empty id set deletes nothing,
        // but completion is still logged. A failure is rolled back, logged and rethrown, which
        // also stops the plugin calls.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                if (snapIds != null && !snapIds.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType(WfSnapShootConst.ENTITY), snapIds.toArray());
                }
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        } catch (Exception e) {
            logger.error(e);
            throw e;
        }
        logger.info("BackWriteService删除快照完成");
    }

    private void executeSQLWithParam(WfParam ecParam) {
        String dbRout = ecParam.getDbRout();
        DBRoute route = new DBRoute(dbRout);

        Map<String, List<Object[]>> paramMap = ecParam.getParam();
        // Each map key is an SQL statement, and its list holds one parameter row per execution.
        // For example, a key with two Object[] rows runs that statement twice in one batch.
        for (Map.Entry<String, List<Object[]>> entry : paramMap.entrySet()) {
            executeSQL(route, entry);
        }
        logger.info("BackWriteService反写完成");
    }

    private void executeSQL(DBRoute route, Map.Entry<String, List<Object[]>> entry) {
        DB.executeBatch(route, entry.getKey(), entry.getValue());
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object requestParam, Object requestContext) {
        // The idempotency properties are derived from the runtime class name and the request
        // parameter.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), requestParam);
    }
}
