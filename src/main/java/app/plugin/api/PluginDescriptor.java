/*
 * Describes a plugin by its entries, a delegate descriptor and a target class.
 */
package app.plugin.api;

import app.plugin.model.PluginEntry;

public interface PluginDescriptor {

    PluginEntry[] getEntries();

    PluginDescriptor getDelegate();

    Class<?> getTargetClass();

}
