/* Stand-in for the kd.bos platform (a host no registry serves): gives a class its log. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
