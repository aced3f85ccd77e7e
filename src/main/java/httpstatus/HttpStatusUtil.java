package httpstatus;

/**
 * HTTP status code classes.
 */
public final class HttpStatusUtil {

    private HttpStatusUtil() {
    }

    /** 300, 301, 302, 303, 307 and 308 tell the client to go to another location. */
    public static boolean isRedirect(int code) {
        switch (code) {
            case 300:
            case 301:
            case 302:
            case 303:
            case 307:
            case 308:
                return true;
            default:
                return false;
        }
    }
}
