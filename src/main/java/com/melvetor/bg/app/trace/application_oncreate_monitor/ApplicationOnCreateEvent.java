package com.melvetor.bg.app.trace.application_oncreate_monitor;

/**
 * Checkpoints within Application onCreate. Finish marks the end of that method.
 */
public enum ApplicationOnCreateEvent {
    /** initPapm*/
    initPaPmEnd,
    /** initXlog*/
    initXlogEnd,
    /** initRemoteConfig*/
    initRemoteConfigEnd,
    /** initNetwork*/
    initNetworkEnd,
    /** initReport*/
    initReportEnd,
    /** initVita*/
    initVita,
    /** initSecure*/
    initSecure,
    /** initKeepAlive*/
    initKeepAlive,
    /** initPay*/
    initPay,
    /** initUploadExecutor*/
    initUploadExecutor,
    /** initIM*/
    initIM,
    /** 完成*/
    Finish,
}
