/*
 * Small reflection helpers that look up declared fields and methods by name, make them accessible,
 * and then read, write or call them. Errors are swallowed: the find methods return null for a
 * missing field, and the get, set and invoke helpers log the stack trace under TAG and return null
 * or do nothing.
 */
package com.melvetor.bg.base.util;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.logger.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    private static final String TAG = "h0";

    /**
     * Searches only the fields declared by cls itself, not inherited ones; a missing field gives
     * null, and the returned field is already made accessible.
     */
    public static Field findField(Class cls, String fieldName) {
        try {
            Field declaredField = cls.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return declaredField;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    @Nullable
    public static Field findFieldNullable(Class<?> cls, String fieldName) {
        try {
            Field declaredField = cls.getDeclaredField(fieldName);
            declaredField.setAccessible(true);
            return declaredField;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * Falls back to the direct superclass only, one level up; null target reads a static field. Null
     * is returned both for failures and for a field holding null.
     */
    public static Object getFieldValue(Class<?> cls, String fieldName, Object target) {
        try {
            Field declaredField;
            try {
                declaredField = cls.getDeclaredField(fieldName);
            } catch (Throwable t) {
                // If the superclass is null, for example for an interface or Object, the exception
                // is caught below and null is returned.
                declaredField = cls.getSuperclass().getDeclaredField(fieldName);
            }
            if (declaredField != null) {
                declaredField.setAccessible(true);
                return declaredField.get(target);
            }
        } catch (Exception e) {
            Log.warn(TAG, Log.getStackTraceString(e));
            return null;
        }
        return null;
    }

    /**
     * Only methods declared by cls match, with exact parameter types. A void method, a null result
     * and any failure all return null; an exception thrown by the called method is logged, not
     * rethrown.
     */
    public static Object invokeMethod(Class<?> cls, String methodName, Class<?>[] parameterTypes, Object target, Object... args) {
        try {
            Method declaredMethod = cls.getDeclaredMethod(methodName, parameterTypes);
            if (declaredMethod != null) {
                declaredMethod.setAccessible(true);
                return declaredMethod.invoke(target, args);
            }
            return null;
        } catch (Exception e) {
            Log.warn(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * The field is looked up in cls and then its direct superclass, as in getFieldValue; a null
     * target sets a static field, and failures are only logged.
     */
    public static void setFieldValue(Class<?> cls, String fieldName, Object target, Object value) {
        Field declaredField;
        try {
            try {
                declaredField = cls.getDeclaredField(fieldName);
            } catch (Throwable t) {
                declaredField = cls.getSuperclass().getDeclaredField(fieldName);
            }
            if (declaredField != null) {
                declaredField.setAccessible(true);
                declaredField.set(target, value);
            }
        } catch (Exception e) {
            Log.warn(TAG, Log.getStackTraceString(e));
        }
    }

}
