/*
 * Handles the two fee-share write-off types, actual fee and estimated fee, by sending the
 * request's record ids to the remote service CalNewFeeShareService, method execute4Ids, under app
 * "fi" and service "cal". Any other type does nothing, yet the task log is still marked
 * successful. doExecute opens a trace span, then doWfRecordService sets the user and runs execute.
 * Failures are written to the task log and rethrown.
 */
package kd.mpscmm.mscommon.mservice.common.kdtx.feeshareservice;

import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.mscommon.writeoff.business.engine.core.record.impl.AbstractWriteOffRecordStrategy;
import kd.mpscmm.mscommon.writeoff.common.consts.WriteOffTypeIdConst;
import kd.mpscmm.mscommon.writeoff.common.helper.CommonHelper;
import kd.mpscmm.mscommon.writeoff.common.helper.WriteOffLogHelper;
import kd.mpscmm.mscommon.writeoff.common.kdtxargs.WfParam;
import kd.mpscmm.mscommon.writeoff.common.util.DefaultEcServiceIdempotentProperties;

/**
 * <b> FeeShareRecordService </b>
 * <p>
 * 费用分摊核销引擎服务：WriteOffRecordService，用于
 * （1）对费用分摊类核销类别，按记录ID调用成本模块的分摊服务。
 */
public class FeeShareRecordService extends BaseECService implements IdempotentService {

    private static final Log logger = LogFactory.getLog(AbstractWriteOffRecordStrategy.class);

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
        try (TraceSpan span = Tracer.create("WriteOffRecordService", "doExecute");) {
            doWfRecordService((WfParam) param);
        }
        return null;
    }

    private void doWfRecordService(WfParam ecParam) {
        logger.info("进入方法WriteOffRecordService");
        CommonHelper.setUserId();
        try {
            // Long.compareTo(...) == 0 compares values, not references. A type id of 5 therefore
            // matches a constant holding 5 even when the two are different Long objects.
            if (WriteOffTypeIdConst.HXLB_ACTUALFEE_SHARE.compareTo(ecParam.getWfTypeId()) == 0
                    || WriteOffTypeIdConst.HXLB_ESTFEE_SHARE.compareTo(ecParam.getWfTypeId()) == 0) {
                execute(ecParam);
            }
            // Also reached when the type matches neither fee-share type, so those requests end as
            // successes without any call.
            WriteOffLogHelper.updateTaskLogSuccess(ecParam.getLogId());
        } catch (Exception e) {
            WriteOffLogHelper.updateTaskLogFail(ecParam.getLogId(), e);
            throw e;
        }
    }

    private void execute(WfParam ecParam) {
        logger.info("WriteOffRecordService请求参数：" + JSONObject.toJSONString(ecParam));
        RequestContext requestContext = RequestContext.get();
        // Fallback for when CommonHelper.setUserId left the context without a user, so the remote
        // call always runs with some user id.
        if (requestContext.getUserId() == null) {
            requestContext.setUserId("1");
        }
        logger.info("ids调用分摊正向操作开始");
        // The HashSet drops duplicate ids, so ids 7, 7, 9 are sent as {7, 9}. Each id must already
        // be a Long; an Integer element throws ClassCastException on the cast below.
        Set<Long> recordIds = new HashSet<>(16);
        for (Object id : ecParam.getIds()) {
            recordIds.add((Long) id);
        }
        // Called synchronously with the id set as the only argument. An exception from the remote
        // service propagates to doWfRecordService, which logs the failure.
        DispatchServiceHelper.invokeBizService("fi", "cal", "CalNewFeeShareService",
                "execute4Ids", new Object[] {recordIds});
        logger.info("ids调用分摊正向操作结束");
    }

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object otherParam) {
        return DefaultEcServiceIdempotentProperties.generate(this.getClass().getName(), param);
    }

}
