/*
 * Exposes whether the test environment is active, via DebugHelper.
 */
package app.debug;

public class DebugFacade {
  public static boolean isDebugEnv(){
      return DebugHelper.isTestEnvType();
  }
}
