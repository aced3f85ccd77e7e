/*
 * Lazily creates one AlmightyPuppet from the class registered with setPuppetClass, then runs its
 * setup and start once each. Both steps use double-checked locking on this class with volatile
 * flags. start does nothing until setup has succeeded. A failed step leaves its flag false, so a
 * later call tries it again.
 */
package almighty.host;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import log.Logger;

public class AlmightyInit {

  private static volatile AlmightyPuppet puppet;
  private static volatile boolean setupDone;
  private static volatile boolean started;
  private static Class<? extends AlmightyPuppet> puppetClass;

  /**
   * Returns null while no class is registered or after instantiation threw; either way a later
   * call tries again.
   */
  @Nullable
  public static AlmightyPuppet getPuppet() {
    if (puppet != null) {
      return puppet;
    }
    synchronized (AlmightyInit.class) {
      if (puppet != null) {
        return puppet;
      }
      if (puppetClass == null) {
        return puppet;
      }

      try {
        puppet = puppetClass.newInstance();
      } catch (Exception e) {
        Logger.error("Almighty.AlmightyInit", "getPuppet", e);
      }
    }
    return puppet;
  }

  public static void setup() {
    if (setupDone) {
      return;
    }
    synchronized (AlmightyInit.class) {
      if (setupDone) {
        return;
      }

      AlmightyPuppet impl = getPuppet();
      if (impl == null) {
        Logger.debug("Almighty.AlmightyInit", "try to setup, not found puppet impl");
        return;
      }

      if (!impl.setup()) {
        Logger.debug("Almighty.AlmightyInit", "try to setup, failed!");
        return;
      }

      setupDone = true;
    }
  }

  /**
   * Returns silently if setup has not yet succeeded, so setup must be called first.
   */
  public static void start() {
    if (started) {
      return;
    }

    if (!setupDone) {
      return;
    }

    synchronized (AlmightyInit.class) {
      if (started) {
        return;
      }

      AlmightyPuppet impl = getPuppet();
      if (impl == null) {
        Logger.debug("Almighty.AlmightyInit", "try to start, not found puppet impl");
        return;
      }

      if (!impl.start()) {
        Logger.warn("Almighty.AlmightyInit", "try to start, failed!");
        return;
      }

      started = true;
    }

  }

  /**
   * Only affects a puppet not yet created; once getPuppet has built one, it keeps returning that
   * instance.
   */
  public static void setPuppetClass(@NonNull Class<? extends AlmightyPuppet> puppet) {
    puppetClass = puppet;
  }


}
