/*
 * Declares a module source type that adds no members of its own.
 */
package almighty.impl2;

import almighty.module.ModuleSource;

public class DefaultAlmightyModule implements ModuleSource {
}
