/*
 * Stands in for the host tool that loads the velodb plug-in (plain part only), written from the plug-in's calls.
 */
package org.jkiss.dbeaver;

public final class Log {
    private final System.Logger logger;

    private Log(System.Logger logger) {
        this.logger = logger;
    }

    public static Log getLog(Class<?> type) {
        return new Log(System.getLogger(type.getName()));
    }

    public void debug(Object message, Throwable error) {
        logger.log(System.Logger.Level.DEBUG, String.valueOf(message), error);
    }
}
