/* Stand-in for the kd.bos platform (a host no registry serves): starts trace spans. */
package kd.bos.trace;

public class Tracer {

    public static TraceSpan create(String type, String name) {
        return new TraceSpan();
    }
}
