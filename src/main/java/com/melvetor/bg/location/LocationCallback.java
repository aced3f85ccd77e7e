/*
 * Receives one location result from LocationClient; null means no fix was obtained.
 */
package com.melvetor.bg.location;

import androidx.annotation.Nullable;

public interface LocationCallback {
  void onLocation(@Nullable Location loc);
}
