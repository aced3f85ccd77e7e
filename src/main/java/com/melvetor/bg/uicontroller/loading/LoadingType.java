/*
 * Pairs each loading style with a lowercase string key and the LoadingDelegate subclass that
 * implements it.
 */
package com.melvetor.bg.uicontroller.loading;

import app.loading.LoadingDelegate;

import loadingimpl.AppUtil;
import loadingimpl.BlackLoadingDelegate;
import loadingimpl.AppContextHolder;
import loadingimpl.MessageOverlapLoadingDelegate;

public enum LoadingType {
    TRANSPARENT("transparent", AppUtil.class),
    BLACK("black", BlackLoadingDelegate.class),
    MESSAGE_OVERLAP("message_overlap", MessageOverlapLoadingDelegate.class),
    MESSAGE("message", AppContextHolder.class);

    /**
     * This public field is separate from the enum's built-in name() method.
     */
    public final String name;
    /**
     * Holds only the Class object; no delegate instance is created here.
     */
    public final Class<? extends LoadingDelegate> clazz;

    LoadingType(String name, Class<? extends LoadingDelegate> clazz) {
        this.name = name;
        this.clazz = clazz;
    }
}
