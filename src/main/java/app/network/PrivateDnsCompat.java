/*
 * Wraps LinkProperties.isPrivateDnsActive, an API 28 call, so callers must pass non-null
 * properties and only call it on API 28 or later.
 */
package app.network;

import android.annotation.TargetApi;
import android.net.LinkProperties;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.P)
public final class PrivateDnsCompat {

  static public boolean isPrivateDnsActive(LinkProperties linkProperties) {
    return linkProperties.isPrivateDnsActive();
  }
}
