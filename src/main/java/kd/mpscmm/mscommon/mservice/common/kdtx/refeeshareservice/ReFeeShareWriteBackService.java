/*
 * Executes the batched SQL carried in an un-write-off request against the database route it names,
 * as a step of a distributed transaction. doExecute casts the request to BackWfParam, runs the
 * batches, and records the task as succeeded or failed by task id, rethrowing any failure. Each
 * entry of the request's parameter map pairs an SQL statement with its rows of bind parameters.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.refeeshareservice;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

public class ReFeeShareWriteBackService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ReFeeShareWriteBackService.class);

    private static final String END_WRITE_BACK = "endWriteBack";


    @Override
    protected DtxResponse doExecute(Object param, Object otherParam) throws Exception {
        // A failed cast here happens before the try, so the task is not marked failed.
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        // 启动链路追踪
        try (TraceSpan span = Tracer.create("ReWfBackWriteService", "doExecute")) {
            doUnBackWriteService(backWfParam);
            // Success is marked only after every batch has run. An exception from any batch marks
            // the task failed instead.
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
        return null;
    }

    /**
     * 反核销回写：按SQL批量执行请求参数中的数据
     *
     * @param ecParam 请求参数
     */
    private void doUnBackWriteService(BackWfParam ecParam) {
        logger.info("进入方法ReWfBackWriteService");
        CommonHelper.setUserId();
        String dbRout = ecParam.getDbRout();
        logger.info("ReWfBackWriteService请求参数：" + JSONObject.toJSONString(ecParam));

        Map<String, List<Object[]>> paramMap = ecParam.getParam();
        // One route serves every statement in the request.
        DBRoute route = new DBRoute(dbRout);
        // Statements run in the map's iteration order, one batch per entry, and an empty map runs
        // nothing. This method opens no transaction of its own, so batches that ran before a
        // failing one are not undone here.
        for (Map.Entry<String, List<Object[]>> entry : paramMap.entrySet()) {
            doBackSql(route, entry);
        }
    }

    private void doBackSql(DBRoute route, Map.Entry<String, List<Object[]>> entry) {
        // The key is the SQL text and each Object[] in the value is one parameter row. For
        // example, an entry with three rows runs the statement three times in one batch.
        DB.executeBatch(route, entry.getKey(), entry.getValue());
    }


    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
