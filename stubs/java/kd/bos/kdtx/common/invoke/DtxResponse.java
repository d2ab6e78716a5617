/* Stand-in for the kd.bos platform (a host no registry serves): a kdtx step's answer. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
