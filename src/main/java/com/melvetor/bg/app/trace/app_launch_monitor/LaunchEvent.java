package com.melvetor.bg.app.trace.app_launch_monitor;

/**
 * Names the ordered start-up checkpoints, from patch loading through the Application callbacks to
 * the splash and main screens.
 */
public enum LaunchEvent {
    /** 加载tinker补丁*/
    TinkerLoadApplication,
    /** attachBaseContext结束*/
    onBaseContextAttachedEnd,
    /** onCreate开始*/
    applicationOnCreateStart,
    /** onCreate结束*/
    applicationOnCreateEnd,
    /** splash页onCreate开始*/
    SplashOnCreateStart,
    /** 开始跳转main页*/
    goToMainPage,
    /** main页onCreate开始*/
    FlutterMainActivityOnCreateStart,
}
