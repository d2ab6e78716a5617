/* Stand-in for the kd.bos platform (a host no registry serves): a kdtx step that a repeated call must not run twice. */
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object extra);
}
