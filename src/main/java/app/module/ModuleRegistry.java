package app.module;

/**
 * Monitor the almighty options hand out (AlmightyOptions.getMonitor); no member is called on it.
 */
public interface ModuleRegistry {
}
