/*
 * Creates the app.log3.Logger instances used for logging.
 */
package logfactory;

public interface LoggerFactory {
    app.log3.Logger createLogger();
}
