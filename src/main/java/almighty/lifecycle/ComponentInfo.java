package almighty.lifecycle;

/**
 * Information about the host component, given through the options; it carries no members.
 */
public class ComponentInfo {
}
