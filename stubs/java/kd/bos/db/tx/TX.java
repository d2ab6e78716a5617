/* Stand-in for the kd.bos platform (a host no registry serves): a thread-local JDBC transaction. */
package kd.bos.db.tx;

public class TX {

    static final ThreadLocal<TXHandle> CURRENT = new ThreadLocal<>();

    /** A transaction; opened inside another one, it joins it. */
    public static TXHandle requiresNew() {
        return new TXHandle(CURRENT.get());
    }

    public static TXHandle current() {
        return CURRENT.get();
    }
}
