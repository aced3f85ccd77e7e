/*
 * Checks that ExpConfigManager routes boolean, flow-control and value lookups to the ExpService
 * installed through ExpConfigInstaller, here backed by a static map that the test fills.
 * MapExpService's remote client parses map values with Boolean.parseBoolean, so "TRUE" reads true
 * and "yes" reads false, and it falls back to the caller's default when a key is absent. Its local
 * client answers "local:" plus the key. The test installs the service before filling the map,
 * which works because the client reads VALUES on every call. A second install then checks that the
 * service installed first stays in effect.
 */
package app.exp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config2.AbTestBackend;
import app.config2.AbTestCallback;
import app.config2.AbTestClient;
import app.config2.AbTestListener;
import app.config2.AbTestSetting;

import exp.ExpService;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The experiment service installed at start answers every lookup made through ExpConfigManager;
 * boolean experiments read "true" in any case as true and anything else as false.
 */
public class ExpConfigManagerTest {

    /**
     * The service is handed over as a class, so the test has no instance to give the map to; a
     * static field lets the nested client reach the values. Nothing clears it between tests.
     */
    static final Map<String, String> VALUES = new HashMap<>();

    @Test
    public void installedServiceAnswersLookups() {
        ExpConfigInstaller.install(MapExpService.class);
        VALUES.put("ab_upper", "TRUE");
        VALUES.put("ab_word", "yes");
        VALUES.put("flow", "true");

        // parseBoolean ignores case, so "TRUE" gives true even though the default passed is false.
        assertTrue(ExpConfigManager.getBooleanExp("ab_upper", false));
        // Any text other than "true" parses to false, which overrides the default of true.
        assertFalse(ExpConfigManager.getBooleanExp("ab_word", true));
        // No entry for this key, so the default true comes back unchanged.
        assertTrue(ExpConfigManager.getBooleanExp("ab_missing", true));
        assertTrue(ExpConfigManager.getExpProvider().isFlowControl("flow", false));
        assertFalse(ExpConfigManager.getExpProvider().isFlowControl("other", false));
        // The config provider is expected to answer through the local client, which turns "k" into
        // "local:k".
        assertEquals("local:k", ExpConfigManager.getConfigProvider().getExpValue("k", null));

        // Once the service is in use, installing another class changes nothing.
        ExpConfigInstaller.install(exp.ExpServiceImpl.class);
        // The map-backed answer still holds, which shows the earlier service was kept.
        assertTrue(ExpConfigManager.getBooleanExp("ab_upper", false));
    }

    public static class MapExpService implements ExpService {
        @Override
        public AbTestClient getExpClient() {
            return new AbTestClient() {
                @Override
                public boolean isFlowControlAsync(String key, boolean defVal, AbTestSetting setting) {
                    // The async variant ignores the key and the setting and just returns the
                    // default.
                    return defVal;
                }

                @Override
                public boolean isFlowControl(String key, boolean defVal) {
                    String value = VALUES.get(key);
                    // A missing key gives the default; a present key is parsed even when the
                    // caller's default differs.
                    return value == null ? defVal : Boolean.parseBoolean(value);
                }

                @Override
                public String getExpValue(String key, String defval) {
                    String value = VALUES.get(key);
                    return value == null ? defval : value;
                }

                @Override
                public void fetchExpAsync(String key, boolean enableOverbuy, AbTestCallback callback) {
                }

                @Override
                public boolean isFlowControlEnabled(String key, boolean defVal) {
                    // Enabled-checks share the map lookup, so both calls agree for every key.
                    return isFlowControl(key, defVal);
                }

                @Override
                public void addConfigListener(AbTestListener listener) {
                }
            };
        }

        @Override
        public AbTestBackend getLocalExpClient() {
            // Implements AbTestBackend as a lambda that ignores defval and derives the value from
            // the key alone.
            return (key, defval) -> "local:" + key;
        }
    }
}
