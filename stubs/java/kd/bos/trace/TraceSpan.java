/* Stand-in for the kd.bos platform (a host no registry serves): a trace span; tracing is not kept. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {

    @Override
    public void close() {
    }
}
