/*
 * Contract for a startable module with an id, a target process, and state flags.
 */
package xmg.mobilebase.almighty.sdk;

import androidx.annotation.NonNull;

public interface AlmightyModule {

  boolean start();

  @NonNull
  String getId();

  @NonNull
  Process getProcess();

  boolean isSetup();

  boolean isStarted();

  boolean isEnabled();

  enum Process {
    MAIN, FRAMEWORK, ALL
  }
}
