package almighty.module;

/**
 * A source of modules set on the ServiceRegistry; it carries no members.
 */
public interface ModuleSource {
}
