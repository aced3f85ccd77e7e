/*
 * Saves the current VM policy and swaps in the lax one. The saved policy is put back when the
 * scope is closed, which fits try-with-resources.
 */
package app.network;

import android.os.StrictMode;
import android.os.StrictMode.ThreadPolicy;
import android.os.StrictMode.VmPolicy;

import java.io.Closeable;

/**
 * Relaxes the StrictMode VM policy and restores the saved policies on close.
 */
public final class StrictModeScope implements Closeable {
  private final ThreadPolicy threadPolicy;
  private final VmPolicy vmPolicy;

  private StrictModeScope(ThreadPolicy threadPolicy, VmPolicy vmPolicy) {
    this.threadPolicy = threadPolicy;
    this.vmPolicy = vmPolicy;
  }

  private StrictModeScope(VmPolicy vmPolicy) {
    this(null, vmPolicy);
  }

  /**
   * The policy must be read before LAX is set; otherwise the saved value would be the lax policy
   * itself.
   */
  public static StrictModeScope relaxPolicy() {
    VmPolicy vmPolicy = StrictMode.getVmPolicy();
    StrictMode.setVmPolicy(VmPolicy.LAX);
    return new StrictModeScope(vmPolicy);
  }

  @Override
  public void close() {
    // relaxPolicy stores no thread policy, so this branch is skipped for every scope it creates.
    if (threadPolicy != null) StrictMode.setThreadPolicy(threadPolicy);
    if (vmPolicy != null) StrictMode.setVmPolicy(vmPolicy);
  }
}
