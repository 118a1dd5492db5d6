// Stand-in for the server framework library (outside code that cannot be had): a logger over java.util.logging.
package com.esri.arcgis.discovery.logging;

public class Logger
{
    private final java.util.logging.Logger logger;

    Logger(java.util.logging.Logger logger)
    {
        this.logger = logger;
    }

    public void log(Level level, LogCode code, String... messages)
    {
        String prefix = code.message().isEmpty() ? "" : code.message() + " ";
        logger.log(level.julLevel, prefix + String.join(" ", messages));
    }

    public void debug(Throwable t)
    {
        logger.log(Level.DEBUG.julLevel, t.getLocalizedMessage(), t);
    }
}
