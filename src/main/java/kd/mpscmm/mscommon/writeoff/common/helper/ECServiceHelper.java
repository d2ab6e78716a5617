/*
 * Forwards distributed-transaction service calls unchanged to the platform's kdtx consumer
 * ECServiceHelper.
 */
package kd.mpscmm.mscommon.writeoff.common.helper;

/**
 * 调用分布式事务服务
 */
public class ECServiceHelper {

    public static void execute(String bizType, String bizKey, String cloudId, String appId, String dbRoute,
                               String serviceName, Object param) {
        kd.bos.kdtx.sdk.ext.consumer.ECServiceHelper.execute(bizType, bizKey, cloudId, appId, dbRoute, serviceName, param);
    }

    public static void execute(String bizType, String bizKey, String cloudId, String appId, String serviceName, Object param) {
        // The overload without a route passes a null dbRoute to the full form.
        execute(bizType, bizKey, cloudId, appId, null, serviceName, param);
    }
}
