/*
 * Logger implementation that writes to the Android system log and drops messages whose priority is
 * below getMinLevel().
 */
package app.logging;

import android.util.Log;

public class AndroidLogger implements Logger {

    public AndroidLogger() {
    }

    @Override
    public void log(int priority, String tag, String message, Object... args) {
        int minLevel = getMinLevel();

        if (priority < minLevel) {
            return;
        }

        // Formatting happens only when arguments are passed, so a message containing % with no
        // arguments is printed literally.
        Log.println(priority, tag, args != null && args.length > 0 ? String.format(message, args) : message);
    }

    public int getMinLevel() {
        // VERBOSE is the lowest priority, so nothing is filtered unless a subclass overrides this.
        return Log.VERBOSE;
    }
}
