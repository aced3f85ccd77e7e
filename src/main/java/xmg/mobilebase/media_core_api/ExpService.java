/*
 * Host-supplied lookup of experiment values and config strings, used by ExpShell.
 */
package xmg.mobilebase.media_core_api;

public interface ExpService {
    String getExpValue(String key, String value);

    String getConfig(String key, String value);
}
