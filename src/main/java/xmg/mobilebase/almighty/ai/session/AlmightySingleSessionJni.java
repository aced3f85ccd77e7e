/*
 * Native session variant whose isSupported ignores its argument and registers the fixed type
 * "single" with native code.
 */
package xmg.mobilebase.almighty.ai.session;

import androidx.annotation.NonNull;

public class AlmightySingleSessionJni extends AlmightyCommonSessionJni {
  @Override
  public boolean isSupported(@NonNull String sessionType) {
    return this.onRegister(this.getSessionType());
  }

  public String getSessionType() {
    return "single";
  }

  protected native boolean onRegister(String key);
}
