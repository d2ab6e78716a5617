/*
 * Runs one named un-write-off extension plugin against write-off records as a step of a
 * distributed transaction. doExecute casts the request to BackWfParam, does the work, and records
 * the task as succeeded or failed by task id, rethrowing any failure. The work loads the records
 * named in the request and asks the plugin factory for the plugins of the request's type id. It
 * calls only the plugins whose class name matches the request value.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.refeeshareservice;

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
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.unwirteoff.IKdtxUnWfPlugin;

public class ReFeeSharePluginService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ReFeeSharePluginService.class);

    private static final String END_WRITE_BACK = "endWriteBack";

    private static final String CA_CAL_SERVICE = "caCalService";

    @Override
    protected DtxResponse doExecute(Object param, Object otherParam) throws Exception {
        // A failed cast here happens before the try, so the task is not marked failed.
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        // 启动链路追踪
        try (TraceSpan span = Tracer.create("BackWfPluginService", "doExecute")) {
            doBackWfPluginService(backWfParam);
            // Success is recorded only after every matching plugin has returned. An exception from
            // any plugin marks the task failed instead.
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
        return null;
    }

    /**
     * 执行与请求参数中类名一致的反核销插件
     *
     * @param ecParam 请求参数
     */
    private void doBackWfPluginService(BackWfParam ecParam) {
        logger.info("进入方法BackWfPluginService");
        CommonHelper.setUserId();
        logger.info("BackWfPluginService请求参数：" + JSONObject.toJSONString(ecParam));
        // Records are loaded once, before the plugins are looked up, so every matching plugin
        // receives the same list.
        List<DynamicObject> records = getWfRecord(ecParam);
        String pluginName = ecParam.getValue();
        List<IKdtxUnWfPlugin> iKdtxUnWfPlugins = new UnFsPluginExtFactory().kdtxBackWfPlugin(ecParam.getTypeId());
        for (IKdtxUnWfPlugin plugin : iKdtxUnWfPlugins) {
            // Matching uses the fully qualified class name and skips null entries. Every instance
            // of the named class runs in list order, and if none match, nothing runs.
            if (plugin != null && plugin.getClass().getName().equals(pluginName)) {
                plugin.kdtxBackWfPlugin(records);
            }
        }
    }

    private List<DynamicObject> getWfRecord(BackWfParam ecParam) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(ecParam.getBillNumber());
        Object[] ids = ecParam.getRecordIds().toArray();
        DynamicObject[] load = BusinessDataServiceHelper.load(ids, dataEntityType);
        // The returned fixed-size list is a view over the loaded array.
        return Arrays.asList(load);
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        // The key comes from the class name and the request; unlike the delete service, no alive
        // time is set here.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }
}
