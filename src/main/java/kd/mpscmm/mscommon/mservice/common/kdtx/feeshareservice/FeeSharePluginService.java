/*
 * Loads the records named in the request and passes them to each write-off plug-in whose class
 * name matches the request's value. doExecute opens a trace span and casts the parameter to
 * WfParam. doWriteOffPluginService then calls CommonHelper.setUserId and runs execute. It marks
 * the task log as succeeded only if execute returns normally; otherwise it records the failure and
 * rethrows. The idempotency key comes from this class name and the request parameter.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.feeshareservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.FsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

/**
 * <b> FeeSharePluginService </b>
 * <p>
 * 费用分摊插件核销引擎服务：WriteOffPluginService，用于
 * （1）加载核销记录，并调用与请求中插件类名一致的业务插件。<br/>
 *
 */
public class FeeSharePluginService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(AbstractWriteOffRecordStrategy.class);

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
        try (TraceSpan span = Tracer.create("WriteOffPluginService", "doExecute");) {
            // The cast throws ClassCastException if the caller passes anything other than a
            // WfParam.
            doWriteOffPluginService((WfParam) param);
        }
        // The result comes only from side effects, so the response is null on every successful
        // path.
        return null;
    }

    private void doWriteOffPluginService(WfParam ecParam) {
        logger.info("进入方法WriteOffPluginService");
        CommonHelper.setUserId();
        try {
            execute(ecParam);
            // Reached only when execute returns normally, so a failing plug-in never leaves a
            // success mark.
            WriteOffLogHelper.updateTaskLogSuccess(ecParam.getLogId());
        } catch (Exception e) {
            logger.error("核销执行插件异常", e);
            WriteOffLogHelper.updateTaskLogFail(ecParam.getLogId(), e);
            // Rethrown after the failure is logged, so the calling transaction still sees the
            // error.
            throw e;
        }
    }

    /**
     * 最终执行插件
     *
     * @param ecParam
     */
    private void execute(WfParam ecParam) {
        logger.info("WriteOffPluginService请求参数：" + JSONObject.toJSONString(ecParam));
        // Records are loaded once, before plug-ins are resolved, and the same list is handed to
        // every matching plug-in.
        DynamicObject[] wfRecords = getWfRecords(ecParam);
        String pluginName = ecParam.getValue();
        List<IKdtxWfPlugin> iKdtxWfPlugins = FsPluginExtFactory.kdtxWfPlugin(ecParam.getWfTypeId(),
                ecParam.getWfExtParams());
        for (IKdtxWfPlugin wfPlugin : iKdtxWfPlugins) {
            // Matching uses the fully qualified class name and skips null entries. If no plug-in
            // matches, nothing runs but the log is still marked successful. If two instances of
            // the matching class are returned, each one runs.
            if (wfPlugin != null && wfPlugin.getClass().getName().equals(pluginName)) {
                // Arrays.asList gives a fixed-size view over the loaded array rather than a copy.
                wfPlugin.kdtxWfPlugin(Arrays.asList(wfRecords), ecParam.getKdtxWfPluginParam());
            }
        }
    }

    private DynamicObject[] getWfRecords(WfParam ecParam) {
        String billNumber = ecParam.getBillNumber();
        List<Object> recordIds = ecParam.getIds();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        // The bill number picks the entity type, and the request ids are loaded as that type's
        // records.
        return BusinessDataServiceHelper.load(recordIds.toArray(), dataEntityType);
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        // Two calls with equal parameters produce the same idempotency key, so the transaction
        // framework can detect a repeat.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

}
