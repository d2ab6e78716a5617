/* Stand-in for the payables app's red-blue verify step (another app, not rebuilt): logs what it received. */
package kd.fi.ap.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApWrittenOffRedBuleVerifyECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ApWrittenOffRedBuleVerifyECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object extra) {
        logger.info("ApWrittenOffRedBuleVerifyECService received " + JSONObject.toJSONString(param));
        return null;
    }
}
