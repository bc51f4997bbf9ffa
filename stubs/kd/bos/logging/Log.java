// Stand-in of the platform API: a logger, over slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {
    private final Logger logger;

    Log(Logger logger) { this.logger = logger; }

    public void debug(String message) { logger.debug(message); }

    public void info(String message) { logger.info(message); }

    public void error(String message) { logger.error(message); }
}
