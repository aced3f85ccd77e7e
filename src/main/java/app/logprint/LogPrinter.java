/*
 * Declares a single callback for printing one formatted log message at a level.
 */
package app.logprint;

public interface LogPrinter {

    void printLog(int level, String key, String format, Object... args);

}
