/*
 * Runs the after-generation plugins of a write-off type on a set of generated bills, as a
 * distributed-transaction service call. doExecute passes the WfParam to doAutoGenerateService,
 * which sets the user, runs execute, and then records success or failure against the task log id.
 * execute resolves the write-off type by wfTypeId and builds its plugin proxy. It then loads the
 * bills named by billNumber and ids, and runs the proxy's afterWfAutoGenerate on a shared pool
 * thread while the calling thread waits.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.wfservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.config.manager.WriteOffParamManager;
import kd.mpscmm.mscommon.writeoff.business.config.vo.WriteOffTypeConfig;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.PluginFactory;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WriteOffPluginProxy;

public class AutoGenerateBillService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(AutoGenerateBillService.class);

    /**
     * The pool is static, so every call of this class in the process shares these 100 threads.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("autoBillGenera", 100);

    @Override
    protected DtxResponse doExecute(Object requestParam, Object requestContext) throws Exception {
        try (TraceSpan traceSpan = Tracer.create("AutoGenerateBillService", "doExecute")) {
            // The request parameter must be a WfParam; any other type fails here with a
            // ClassCastException, before the task log is touched.
            doAutoGenerateService((WfParam) requestParam);
        }
        return null;
    }

    private void doAutoGenerateService(WfParam param) throws ExecutionException, InterruptedException {
        CommonHelper.setUserId();
        try {
            // Any exception marks the task log failed and is rethrown, so the transaction
            // framework sees the failure. This includes a plugin exception wrapped by future.get.
            // A return with no plugins still counts as success.
            execute(param);
            WriteOffLogHelper.updateTaskLogSuccess(param.getLogId());
        } catch (Exception e) {
            WriteOffLogHelper.updateTaskLogFail(param.getLogId(), e);
            throw e;
        }
    }

    private void execute(WfParam ecParam) throws ExecutionException, InterruptedException {
        logger.info("AutoGenerateBillService请求参数：" + JSONObject.toJSONString(ecParam));
        Long wfTypeId = ecParam.getWfTypeId();
        // The write-off type entity is read through the cache. Its config then carries the
        // caller's extra parameters, so the plugins built from it can see them.
        DynamicObject wfTypeObj = BusinessDataServiceHelper.loadSingleFromCache(wfTypeId, "msmod_writeofftype");
        WriteOffTypeConfig writeOffTypeConfig = WriteOffTypeConfig.build(wfTypeObj);
        writeOffTypeConfig.setWfExtParams(ecParam.getWfExtParams());
        WriteOffPluginProxy writeOffPluginProxy = new PluginFactory(null).createWriteOffPluginProxy(writeOffTypeConfig);
        // With no plugins there is nothing to hand the bills to, so the bills are not loaded at
        // all.
        if (writeOffPluginProxy.getAllPlugins().isEmpty()) {
            logger.info("AutoGenerateBillService：无插件执行");
            return;
        }

        DynamicObject[] autoBills;
        // The parameter switch chooses between loading every field of the bill entity and loading
        // only id and billno, which is cheaper when the plugins need nothing more.
        if (WriteOffParamManager.autoBillFullLoad()) {
            logger.info("AutoGenerateBillService：全字段加载");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ecParam.getBillNumber());
            autoBills = BusinessDataServiceHelper.load(ecParam.getIds().toArray(), dataEntityType);
        } else {
            logger.info("AutoGenerateBillService：仅加载id,billno");
            autoBills = BusinessDataServiceHelper.load(ecParam.getBillNumber(),
                    "id, billno",
                    new QFilter("id", QCP.in, ecParam.getIds()).toArray());
        }

        // The request id lives in the calling thread's RequestContext. It is read here and set
        // again inside the worker, so plugin work on the pool thread carries the same id.
        String requestId = RequestContext.get().getRequestId();
        Future<Boolean> future = POOL.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                RequestContext.get().setRequestId(requestId);
                writeOffPluginProxy.afterWfAutoGenerate(Arrays.asList(autoBills));
                return true;
            }
        });
        // Blocking on get keeps the call synchronous: the service does not return until the
        // plugins finish, and a plugin exception arrives as an ExecutionException.
        future.get();
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object requestParam, Object requestContext) {
        // The idempotency properties are derived from the runtime class name and the request
        // parameter.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), requestParam);
    }

}
