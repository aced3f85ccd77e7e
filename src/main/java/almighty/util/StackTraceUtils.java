/*
 * Formats a Throwable's stack frames as text.
 */
package almighty.util;

public class StackTraceUtils {
    /**
     * Writes one frame per line, each ending in '\n'. The exception message and its causes are not
     * included, and a null Throwable or an empty stack gives "".
     */
    public static String getStackTraceString(Throwable e) {
        if (e == null) {
            return "";
        }
        StackTraceElement[] stack = e.getStackTrace();
        if (stack == null || stack.length == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();

        for (StackTraceElement element : stack) {
            builder.append(element);
            builder.append('\n');
        }
        return builder.toString();
    }
}
