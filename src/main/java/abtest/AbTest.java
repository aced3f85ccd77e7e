package abtest;

import app.exp.ExpConfigManager;

/**
 * AB switches of the DNS chain.
 */
public final class AbTest {
    private AbTest() {
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return ExpConfigManager.getExpProvider().isFlowControl(key, defaultValue);
    }
}
