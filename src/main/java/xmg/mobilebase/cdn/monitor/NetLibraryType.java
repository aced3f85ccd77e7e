package xmg.mobilebase.cdn.monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source-only marker; the string constants are the values passed around at runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface NetLibraryType {
    public static final String OK_HTTP = "okhttp";
    public static final String P_NET = "pnet";
}
