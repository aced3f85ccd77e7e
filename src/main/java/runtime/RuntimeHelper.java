package runtime;

import init.Initializer;

/**
 * Prepares the native runtime before the first native model query.
 */
public class RuntimeHelper {
    public static void warmUp() {
        Initializer.ensureInitialized();
    }
}
