package com.melvetor.bg.base.util;

/**
 * Build facts of the device: system properties and the PDA makers the scanners support.
 */
public class BuildInfoProvider {

    public static String getSystemProperty(String key) {
        return RomUtil.getSystemProperty(key);
    }

    public static boolean isZebra() {
        return RomUtil.isZebra();
    }

    public static boolean isUrovo() {
        return RomUtil.isUrovo();
    }
}
