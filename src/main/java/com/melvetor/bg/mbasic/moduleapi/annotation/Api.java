package com.melvetor.bg.mbasic.moduleapi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a module service interface. ModuleApi keeps one shared implementation of an interface
 * marked isSingleton, and creates a new one on each lookup otherwise.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Api {
    boolean isSingleton() default false;
}
