/*
 * Declares an empty class with no fields or methods.
 */
package com.melvetor.bg.utils;

public class ThreadRejection {
}
