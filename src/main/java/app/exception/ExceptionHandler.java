package app.exception;

/**
 * The tracker the almighty options can give for exceptions (AlmightyOptions.getTracker()); the
 * options in this app give none.
 */
public interface ExceptionHandler {
}
