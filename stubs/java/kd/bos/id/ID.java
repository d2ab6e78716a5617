/* Stand-in for the kd.bos platform (a host no registry serves): new ids, unique within the run. */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong SEQ = new AtomicLong(100000L);

    public static long genLongId() {
        return SEQ.incrementAndGet();
    }
}
