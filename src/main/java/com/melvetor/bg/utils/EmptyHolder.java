package com.melvetor.bg.utils;

/**
 * The implementation the app registers for the media SDK's generic shell slot
 * (ShellImplRegistry.implClass): the app has nothing to add there, so it is an empty object.
 */
public class EmptyHolder {
}
