/*
 * Builds idempotency keys for transaction service calls from the service name and the JSON form of
 * the parameters.
 */
package kd.mpscmm.mscommon.writeoff.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

/**
 * 分布式事务服务的幂等键：服务名和请求参数
 */
public class DefaultEcServiceIdempotentProperties {

    public static IdempotentProperties generate(String serviceName, Object param) {
        // The same service with parameters that serialize to the same JSON gives the same key.
        return new IdempotentProperties(serviceName + JSON.toJSONString(param));
    }

    /** 键中带当前时间，不会重复 */
    public static IdempotentProperties generateCurTime(String serviceName, Object param) {
        return new IdempotentProperties(serviceName + System.nanoTime() + JSON.toJSONString(param));
    }
}
