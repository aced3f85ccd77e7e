package xmg.mobilebase.cdn.monitor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Source retention means the annotation is gone after compiling, so only these string constants
 * reach runtime.
 */
@Retention(RetentionPolicy.SOURCE)
public @interface CdnBusinessType {
    public static final String BUSINESS_TYPE_CONFIG = "config";
    public static final String BUSINESS_TYPE_IMAGE = "image";
    public static final String BUSINESS_TYPE_IRIS = "iris";
}
