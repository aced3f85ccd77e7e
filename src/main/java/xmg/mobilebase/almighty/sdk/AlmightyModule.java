/*
 * Contract for a startable module with an id, the process it runs in, and three flags.
 */
package xmg.mobilebase.almighty.sdk;

import androidx.annotation.NonNull;

public interface AlmightyModule {

  boolean start();

  @NonNull
  String getId();

  @NonNull
  Process getProcess();

  boolean isOnDemand();

  boolean isPreload();

  boolean isEnabled();

  enum Process {
    MAIN, FRAMEWORK, ALL
  }
}
