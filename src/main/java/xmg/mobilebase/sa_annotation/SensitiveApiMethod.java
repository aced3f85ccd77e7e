package xmg.mobilebase.sa_annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that calls a privacy-sensitive system API (e.g. Wi-Fi or device ids), so such
 * calls can be found and audited.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface SensitiveApiMethod {
}
