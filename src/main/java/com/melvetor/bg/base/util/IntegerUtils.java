package com.melvetor.bg.base.util;

public class IntegerUtils {
    public static int intOrZero(Integer value) {
        return value == null ? 0 : value;
    }
}
