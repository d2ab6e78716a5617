/* Stand-in for the kd.bos platform (a host no registry serves): a kdtx step. */
package kd.bos.kdtx.sdk.ext.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    /** Idempotent key → when a call with it succeeded. */
    private static final Map<String, Long> DONE = new ConcurrentHashMap<>();

    protected abstract DtxResponse doExecute(Object param, Object extra) throws Exception;

    /** Runs doExecute, unless an IdempotentService's call with the same key succeeded within its alive time. */
    public DtxResponse execute(Object param, Object extra) throws Exception {
        if (!(this instanceof IdempotentService)) {
            return doExecute(param, extra);
        }
        IdempotentProperties properties = ((IdempotentService) this).getIdempotentProperties(param, extra);
        Long done = DONE.get(properties.getKey());
        if (done != null && System.currentTimeMillis() - done < properties.getAlivedTime()) {
            return null;
        }
        DtxResponse response = doExecute(param, extra);
        DONE.put(properties.getKey(), System.currentTimeMillis());
        return response;
    }
}
