/*
 * Responds to every broadcast it receives, whatever the action, by logging it. In the main process
 * only, it then waits one second via ThreadUtil2.postDelayed and asks ScreenShotListenManager, on
 * a background thread, to re-examine the external images content URI.
 */
package com.melvetor.bg.flutterplugin.screenshot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.melvetor.bg.base.util.AppNameUtil;
import com.melvetor.bg.mbasic.logger.Log;

import app.config6.AppContext;
import screenshot.ScreenShotListenManager;
import app.thread.ThreadUtil2;

public class ScreenShotReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Log.info("ScreenShotReceiver", "receive a screenShot broadcast %s", intent.getAction());

    // Other processes only log the broadcast.
    if (AppNameUtil.isMainProcess(AppContext.getContext())) {
      ThreadUtil2.postDelayed(() -> scheduleReport(), 1000L);
    }
  }

  private void scheduleReport() {
    ThreadUtil2.runInBackground(() -> reportScreenshot());
  }

  private static void reportScreenshot() {
    ScreenShotListenManager.getInstance().handleMediaChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }
}
