/*
 * Contract for app-scoped information: package, version and process names, channel and subtype
 * values, manifest meta-data, device id, system services, and foreground state that callers can
 * watch by registering AppStateListener instances.
 */
package xmg.mobilebase.arch.foundation;

import android.os.Bundle;

import xmg.mobilebase.arch.foundation.concurrent.Valuable;

/**
 * 适用于基于当前App的工具
 */
public interface AppTools {

  String CHANNEL_PREFIX = "META-INF/channel_";

  String UNKNOWN = "UNKNOWN";

  String packageName();

  String versionName();

  int versionCode();

  String processName();

  /**
   * @deprecated  使用 channelComposite 或者 {@link xmg.mobilebase.arch.foundation.Foundation.InitProvider#appId()}
   * @see xmg.mobilebase.arch.foundation.Foundation.InitProvider#appId()
   * @see #channelComposite()
   */
  @Deprecated
  Valuable<String> channelV2();

  String subtype();

  /**
   * dynamic package info.
   */
  Valuable<String> dynamicPackagingInfo();

  /**
   *
   * @deprecated use appId from {@link xmg.mobilebase.arch.foundation.Foundation.InitProvider#appId}
   * @see xmg.mobilebase.arch.foundation.Foundation.InitProvider#appId()
   */
  @Deprecated
  long internalNo();

  Bundle metaData();

  String deviceId();

  String channelComposite();

  <T> T systemService(String name);

  /**
   * Listeners added here are paired with removeAppStateListener, so keep the same instance to
   * unregister it.
   */
  void addAppStateListener(AppStateListener listener);

  void removeAppStateListener(AppStateListener listener);

  boolean isForeground();


  /**
   * Callback for visibility changes; the argument tells whether the app is now in the foreground.
   */
  interface AppStateListener {
    void onVisibleChange(boolean foreground);
  }

}
