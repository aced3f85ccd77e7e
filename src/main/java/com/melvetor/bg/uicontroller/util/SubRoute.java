/*
 * Type-level annotation kept at runtime, so reflection can read its string array.
 */
package com.melvetor.bg.uicontroller.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface SubRoute {
    // Has no default, so every use must supply an array, which may be empty.
    String[] value();
}
