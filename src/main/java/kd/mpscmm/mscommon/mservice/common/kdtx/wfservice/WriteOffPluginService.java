/*
 * Runs write-off plugin logic as a distributed-transaction service call, in one of two modes
 * chosen by the plugin method name in WfParam. For endWriteBack, as sent by the write-back
 * service, the write-off type id comes from value. The end-write-back proxy then gets the listed
 * records, loaded with only the fields it and the record template need. Otherwise value is a
 * plugin class name, matched against the type's kdtx plugins, and the matching plugin receives the
 * fully loaded records and the request's plugin parameter. Success or failure is written to the
 * task log for the request's log id.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.wfservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.factory.WfPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteoffTemplateTypeEnum;
import kd.mpscmm.mscommon.writeoff.common.helper.BillFieldParseHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffRecordHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;
import kd.mpscmm.mscommon.writeoff.ext.defaultplugin.proxy.WfEndWriteBackPluginProxy;
import kd.sdk.mpscmm.mscommon.writeoff.extpoint.writeoff.IKdtxWfPlugin;

public class WriteOffPluginService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(AbstractWriteOffRecordStrategy.class);

    private static final String END_WRITE_BACK = "endWriteBack";

    @Override
    protected DtxResponse doExecute(Object requestParam, Object requestContext) throws Exception {
        WfParam ecParam = (WfParam) requestParam;

        CommonHelper.setUserId();
        // Any exception is logged, recorded as a failure against the log id, and rethrown.
        try (TraceSpan traceSpan = Tracer.create("WriteOffPluginService", "doExecute")) {
            execute(ecParam);
            WriteOffLogHelper.updateTaskLogSuccess(ecParam.getLogId());
        } catch (Exception e) {
            logger.error("核销执行插件异常", e);
            WriteOffLogHelper.updateTaskLogFail(ecParam.getLogId(), e);
            throw e;
        }
        return null;
    }

    /**
     * A null method name falls through to the extension-plugin branch, because the constant sits
     * on the left of equals.
     */
    private void execute(WfParam ecParam) {
        // 反写成功后执行插件逻辑
        if (END_WRITE_BACK.equals(ecParam.getPluginMethodName())) {
            String dbRout = ecParam.getDbRout();
            logger.info("WriteOffPluginService END_WRITE_BACK请求参数：" + dbRout);
            String wfType = ecParam.getValue();
            // In this mode the type id comes from value as a decimal string, not from getWfTypeId.
            // A non-numeric value throws NumberFormatException.
            Long wfTypeId = Long.valueOf(wfType);
            WfEndWriteBackPluginProxy endWriteBackProxy = WfPluginExtFactory.createEndWriteBackProxy(wfTypeId, ecParam.getWfExtParams());

            DynamicObject[] records = getWfEndWriteBackRecords(ecParam, wfTypeId, endWriteBackProxy);
            List<DynamicObject> recordList = Arrays.asList(records);
            logger.info("WriteOffPluginService END_WRITE_BACK 开始执行：" + dbRout);
            endWriteBackProxy.endWriteBack(dbRout, recordList);
            logger.info("WriteOffPluginService END_WRITE_BACK 执行结束：" + dbRout);
        } else {
            // 扩展插件
            String pluginName = ecParam.getValue();
            logger.info("WriteOffPluginService KDTX_PLUGIN请求参数：" + pluginName);
            // When no plugin matches, no records are loaded and the call still ends as a success.
            IKdtxWfPlugin wfPlugin = getKDTXPlugin(ecParam);
            if (wfPlugin != null) {
                DynamicObject[] wfRecords = getWfRecords(ecParam);
                logger.info("WriteOffPluginService KDTX_PLUGIN 开始执行：" + pluginName);
                wfPlugin.kdtxWfPlugin(Arrays.asList(wfRecords), ecParam.getKdtxWfPluginParam());
                logger.info("WriteOffPluginService KDTX_PLUGIN 执行结束：" + pluginName);
            } else {
                logger.info("WriteOffPluginService KDTX_PLUGIN 无插件执行：" + pluginName);
            }
        }
    }

    /**
     * Matches by exact fully qualified class name against the plugins built for getWfTypeId and
     * the extra parameters. Null entries are skipped, and the first match wins.
     */
    private IKdtxWfPlugin getKDTXPlugin(WfParam ecParam) {
        String pluginName = ecParam.getValue();

        List<IKdtxWfPlugin> iKdtxWfPlugins = WfPluginExtFactory.kdtxWfPlugin(ecParam.getWfTypeId(), ecParam.getWfExtParams());
        for (IKdtxWfPlugin wfPlugin : iKdtxWfPlugins) {
            if (wfPlugin != null && wfPlugin.getClass().getName().equals(pluginName)) {
                return wfPlugin;
            }
        }
        return null;
    }

    private DynamicObject[] getWfEndWriteBackRecords(WfParam ecParam, Long wfTypeId, WfEndWriteBackPluginProxy endWriteBackProxy) {
        String billNumber = ecParam.getBillNumber();
        List<Object> recordIds = ecParam.getIds();

        // The set merges the two field sources without duplicates. For example, template fields id
        // and billno plus plugin fields billno and amount give id, billno and amount, in no fixed
        // order.
        Set<String> loadFields = new HashSet<>(16);
        // The template type is looked up from the bill number, and that template's base-info
        // fields are loaded along with the plugin's fields.
        WriteoffTemplateTypeEnum wfTemplateTypeByChildEntity = WriteOffRecordHelper.getWfTemplateTypeByChildEntity(billNumber);

        // 优化 加载流程单字段
        Set<String> baseInfoFieldsByTpl = BillFieldParseHelper.getBaseInfoFieldsByTpl(wfTemplateTypeByChildEntity);
        if (baseInfoFieldsByTpl != null) {
            loadFields.addAll(baseInfoFieldsByTpl);
        }

        // 加载后置插件字段
        Set<String> pluginField = endWriteBackProxy.preparePropKey().get(billNumber);
        // preparePropKey maps bill numbers to field names; only this bill's entry is used, and a
        // missing entry adds nothing.
        if (pluginField != null) {
            loadFields.addAll(pluginField);
        }

        String selectFields = String.join(",", loadFields);
        logger.info("加载endWriteBack所需要的字段：" + loadFields);
        return BusinessDataServiceHelper.load(billNumber, selectFields,
                new QFilter("id", QCP.in, recordIds).toArray());
    }

    /**
     * Unlike the end-write-back path, extension plugins get every field of the bill entity, loaded
     * by id.
     */
    private DynamicObject[] getWfRecords(WfParam ecParam) {
        String billNumber = ecParam.getBillNumber();
        List<Object> recordIds = ecParam.getIds();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        return BusinessDataServiceHelper.load(recordIds.toArray(), dataEntityType);
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object requestParam, Object requestContext) {
        // The idempotency properties are derived from the runtime class name and the request
        // parameter.
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), requestParam);
    }
}
