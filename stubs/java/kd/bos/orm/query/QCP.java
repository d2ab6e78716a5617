/* Stand-in for the kd.bos platform (a host no registry serves): filter operators. */
package kd.bos.orm.query;

public class QCP {

    public static final String in = "in";
    public static final String equals = "=";
    public static final String large_than = ">";
}
