/* Stand-in for the kd.bos platform (a host no registry serves): runs a registered kdtx step in the calling thread. */
package kd.bos.kdtx.sdk.ext.consumer;

import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.servicehelper.DispatchServiceHelper;

public class ECServiceHelper {

    public static DtxResponse execute(String bizType, String bizKey, String cloudId, String appId, String dbRoute,
                                      String serviceName, Object param) {
        try {
            return ((BaseECService) DispatchServiceHelper.getService(cloudId, appId, serviceName)).execute(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
