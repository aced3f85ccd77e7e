package app.plugin.model;

/**
 * One entry a plugin declares (app.plugin.api.PluginDescriptor.getEntries).
 */
public class PluginEntry {
}
