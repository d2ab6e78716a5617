/* Stand-in for the receivables app's red-blue verify step (another app, not rebuilt): logs what it received. */
package kd.fi.ar.mservice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ArWrittenOffRedBuleVerifyECService extends BaseECService {

    private static final Log logger = LogFactory.getLog(ArWrittenOffRedBuleVerifyECService.class);

    @Override
    protected DtxResponse doExecute(Object param, Object extra) {
        logger.info("ArWrittenOffRedBuleVerifyECService received " + JSONObject.toJSONString(param));
        return null;
    }
}
