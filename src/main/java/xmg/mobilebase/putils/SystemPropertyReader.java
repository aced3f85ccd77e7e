/*
 * One shared instance; get passes the key with "" as the default.
 */
package xmg.mobilebase.putils;

import android.os.XmgSystemProperties;

/**
 * Reads system properties; an unreadable property reads as "".
 */
public class SystemPropertyReader {

    private static final SystemPropertyReader INSTANCE = new SystemPropertyReader();

    public static SystemPropertyReader getInstance() {
        return INSTANCE;
    }

    public String get(String key) {
        return XmgSystemProperties.get(key, "");
    }
}
