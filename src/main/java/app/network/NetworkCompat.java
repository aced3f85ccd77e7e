/*
 * Static pass-throughs to API 23 ConnectivityManager and Network methods. The class-level
 * TargetApi annotation marks them for that level, so callers must check the SDK version before
 * calling them.
 */
package app.network;

import android.annotation.TargetApi;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public final class NetworkCompat {

  static public Network getActiveNetwork(ConnectivityManager manager) {
    return manager.getActiveNetwork();
  }

  static public NetworkInfo getNetworkInfo(ConnectivityManager manager, Network network) {
    return manager.getNetworkInfo(network);
  }

  static public long getNetworkHandle(Network network) {
    return network.getNetworkHandle();
  }
}
