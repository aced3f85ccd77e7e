/*
 * Single-method listener that receives an ExceptionBean through onException.
 */
package app.crash.callback;

import androidx.annotation.NonNull;

import xmg.mobilebase.apm.crash.data.ExceptionBean;

public interface ExceptionListener {
  void onException(@NonNull ExceptionBean bean);
}
