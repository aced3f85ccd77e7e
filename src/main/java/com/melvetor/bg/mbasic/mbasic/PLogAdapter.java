/*
 * Bridges a logging interface onto PLog. One instance acts both as the logger factory and as the
 * logger it hands out, and each level method forwards its tag, message, format arguments or
 * throwable to the PLog call of the same level. It holds no state, so every caller gets the same
 * forwarding behaviour.
 */
package com.melvetor.bg.mbasic.mbasic;

import app.log3.Logger;
import logfactory.LoggerFactory;

import xmg.mobilebase.mars.xlog.PLog;

public class PLogAdapter implements LoggerFactory, Logger {

    @Override
    public void warn(String tag, String msg) {
        PLog.w(tag, msg);
    }

    @Override
    public void error(String tag, String msg, Object... params) {
        PLog.e(tag, msg, params);
    }

    @Override
    public void info(String tag, String msg, Object... params) {
        PLog.i(tag, msg, params);
    }

    @Override
    public void debug(String tag, String msg, Object... params) {
        PLog.d(tag, msg, params);
    }

    @Override
    public void error(String tag, Throwable throwable) {
        PLog.e(tag, throwable);
    }

    @Override
    public void verbose(String tag, String msg) {
        PLog.v(tag, msg);
    }

    @Override
    public void debug(String tag, String msg) {
        PLog.d(tag, msg);
    }

    @Override
    public void info(String tag, String msg) {
        PLog.i(tag, msg);
    }

    @Override
    public void verboseWithThrowable(String tag, String msg, Throwable throwable) {
        PLog.v(tag, msg, throwable);
    }

    @Override
    public void debugWithThrowable(String tag, String msg, Throwable throwable) {
        PLog.d(tag, msg, throwable);
    }

    @Override
    public void infoWithThrowable(String tag, Throwable throwable) {
        PLog.i(tag, throwable);
    }

    @Override
    public Logger createLogger() {
        return this;
    }

    @Override
    public void fatal(String tag, String msg) {
        PLog.f(tag, msg);
    }

    @Override
    public void warnWithThrowable(String tag, Throwable throwable) {
        PLog.w(tag, throwable);
    }

    @Override
    public void errorWithThrowable(String tag, String msg, Throwable throwable) {
        PLog.e(tag, msg, throwable);
    }

    @Override
    public void fatalWithThrowable(String tag, String msg, Throwable throwable) {
        // PLog has no fatal level with a throwable; error is the highest that takes one.
        PLog.e(tag, msg, throwable);
    }

    /**
     * Unlike verbose(tag, msg), this variant forwards format arguments, as warnAll does for warn.
     */
    @Override
    public void verboseAll(String tag, String msg, Object... params) {
        PLog.v(tag, msg, params);
    }

    @Override
    public void warnAll(String tag, String msg, Object... params) {
        PLog.w(tag, msg, params);
    }
}
