/*
 * Holds one compile-time constant flag, ENABLED, set to true.
 */
package com.melvetor.bg.ocr;

public final class FeatureFlags {
    public static final boolean ENABLED = true;
}
