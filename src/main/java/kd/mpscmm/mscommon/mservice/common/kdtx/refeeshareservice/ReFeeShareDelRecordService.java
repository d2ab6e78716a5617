/*
 * Removes write-off records as one step of reversing a fee-share write-off, run through the
 * distributed-transaction service base. doExecute casts the request to BackWfParam, runs the
 * deletion, then records the task as succeeded or failed by its task id. The deletion loads the
 * records of the requested bill type and passes them to the before-delete extension plugins. Only
 * then does it delete them by primary key in a transaction of its own. Idempotency properties are
 * keyed on the class name and the request.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.refeeshareservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.feeshare.business.engine.plugin.UnFsPluginExtFactory;
import kd.mpscmm.mscommon.writeoff.business.engine.core.backwriteoff.entity.BackWfParam;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.UnWriteOffTaskHelper;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

import org.apache.commons.collections.CollectionUtils;

public class ReFeeShareDelRecordService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(ReFeeShareDelRecordService.class);

    private static final String AP_FINAPBILL = "ap_finapbill";

    private static final String AR_REVCFMBILL = "ar_revcfmbill";

    private static final String CA_CAL_SERVICE = "caCalService";

    private static final String CA_SCM = "ca_scm";

    @Override
    protected DtxResponse doExecute(Object param, Object otherParam) throws Exception {
        // The cast and the task id read sit outside the try, so a request that is not a
        // BackWfParam fails without the task being marked failed.
        BackWfParam backWfParam = (BackWfParam) param;
        Long taskId = backWfParam.getTaskId();
        // 启动链路追踪
        try (TraceSpan span = Tracer.create("WriteOffRecordDeleteService", "doExecute")) {
            doWfRecordDeleteService(backWfParam);
            // Success is recorded only after the deletion returns. On any exception the span is
            // closed, the catch marks the task failed, and the exception is rethrown to the
            // caller.
            UnWriteOffTaskHelper.updateSuccessTaskInfo(taskId);
        } catch (Exception e) {
            UnWriteOffTaskHelper.updateFailTaskInfo(taskId, e);
            throw e;
        }
        return null;
    }

    /**
     * 反核销删除核销记录
     *
     * @param ecParam 请求参数
     */
    private void doWfRecordDeleteService(BackWfParam ecParam) {
        logger.info("进入方法WriteOffRecordDeleteService");
        CommonHelper.setUserId();
        String billType = ecParam.getBillNumber();
        logger.info("WriteOffRecordDeleteService反核销删除核销记录参数:" + JSONObject.toJSONString(ecParam));
        List<DynamicObject> recordList = getRecords(billType, ecParam.getRecordIds());
        if (CollectionUtils.isNotEmpty(recordList)) {
            // Primary keys are collected into a set, so a record loaded twice is deleted once.
            Set<Long> ids = recordList.stream().map(record -> (Long) record.getPkValue()).collect(Collectors.toSet());
            logger.info("反核销删除核销记录成功，单据类型:" + billType + "，单据id：" + ids);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
            // Plugins see the loaded records before they are deleted, with false passed as the
            // isCa flag. An exception from a plugin stops the deletion.
            doBackPlugin(ecParam.getTypeId(), recordList, Boolean.FALSE);
            // 在新事务中删除记录
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    DeleteServiceHelper.delete(dataEntityType, ids.toArray());
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
            logger.info("反核销删除核销记录成功");
        }
    }

    private void doBackPlugin(Long wfTypeId, List<DynamicObject> records, Boolean isCa) {

        new UnFsPluginExtFactory().beforeWfRecordDelete(records, wfTypeId, isCa);
    }

    /**
     * 获取核销记录
     *
     * @param billType   单据类型
     * @param recordIds 单据id
     * @return data
     */
    private List<DynamicObject> getRecords(String billType, List<Object> recordIds) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billType);
        // A null or empty load result becomes an immutable empty list, which makes the caller skip
        // both the plugins and the delete.
        DynamicObject[] load = BusinessDataServiceHelper.load(recordIds.toArray(), dataEntityType);
        if (load != null && load.length > 0) {
            return Arrays.asList(load);
        }
        return Collections.emptyList();
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        IdempotentProperties idempotentProperties = DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
        // The alive time is 60 * 1000L = 60000, computed in long arithmetic.
        idempotentProperties.setAlivedTime(60 * 1000L);
        return idempotentProperties;
    }
}
