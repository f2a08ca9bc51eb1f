// Stand-in for the host platform: a logger, written to java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger;

    Log(String name) {
        logger = Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(Throwable throwable) {
        logger.log(Level.WARNING, throwable.getMessage(), throwable);
    }
}
