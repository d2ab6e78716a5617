/* Stand-in for the kd.bos platform (a host no registry serves): a log, written through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.logp(Level.INFO, logger.getName(), null, message);
    }

    public void info(String format, Object... args) {
        info(String.format(format.replace("{}", "%s"), args));
    }

    public void error(Throwable e) {
        error(e.getMessage(), e);
    }

    public void error(String message, Throwable e) {
        logger.logp(Level.SEVERE, logger.getName(), null, message, e);
    }
}
