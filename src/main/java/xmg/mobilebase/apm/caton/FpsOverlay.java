/*
 * Shows a live frames-per-second label over the current activity's content. init keeps the
 * FrameRecorder and builds the label. On resume the label is added to the window's content
 * FrameLayout and frame callbacks are scheduled, and on pause the label is removed and callbacks
 * stop. onFrame counts frames and refreshes the text about once a second. init must run before the
 * first resume, because both lifecycle methods use the recorder and the label.
 */
package xmg.mobilebase.apm.caton;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;

@RequiresApi(
   api = 16
)
public class FpsOverlay implements FrameListener {
   /**
    * Content layout of the last attached activity, which detachView removes the label from.
    */
   private FrameLayout container;
   @NonNull
   private TextView fpsView;
   private FrameRecorder callback;
   private long lastFrameTime;
   private int frameCount;

   private void attachView(@NonNull Activity activity) {
      this.container = this.findContentLayout(activity);
      if (this.container != null) {
         try {
            // If this throws, e.g. because the label still has a parent, a new label is built and
            // added instead.
            this.container.addView(this.fpsView);
         } catch (Throwable e) {
            ApmLog.error("Papm.Caton.Frame.Debug", "", e);
            this.createFpsView();
            this.container.addView(this.fpsView);
         }
      }

      ApmLog.info("Papm.Caton.Frame.Debug", "addView");
   }

   @Nullable
   private FrameLayout findContentLayout(@NonNull Activity activity) {
      Window window = activity.getWindow();
      if (window == null) {
         return null;
      } else {
         View mDecorView = window.getDecorView();
         return (FrameLayout)mDecorView.findViewById(android.R.id.content);
      }
   }

   private void createFpsView() {
      Application application = ApmManager.getInstance().getApplication();
      this.fpsView = new FpsView(application);
      this.fpsView.setTextSize(1, 12.5F);
      // Size 12.5 in unit 1 (dip) and opaque blue text, with wrap_content in both directions.
      this.fpsView.setTextColor(-16776961);
      FrameLayout.LayoutParams tvLayoutParams = new FrameLayout.LayoutParams(-2, -2);
      float scale = application.getResources().getDisplayMetrics().density;
      // Example: at density 2.0 the top margin is 120 px and the padding is 14 px on each side.
      tvLayoutParams.topMargin = (int)(60.0F * scale);
      int padding = (int)(7.0F * scale);
      this.fpsView.setPadding(padding, padding, padding, padding);
      this.fpsView.setLayoutParams(tvLayoutParams);
      this.fpsView.setBackgroundColor(0);
   }

   private void detachView(@NonNull Activity activity) {
      if (this.container != null) {
         if (this.fpsView != null) {
            try {
               this.container.removeView(this.fpsView);
            } catch (Throwable e) {
               ApmLog.error("Papm.Caton.Frame.Debug", "", e);
            }
         }
      }

      ApmLog.info("Papm.Caton.Frame.Debug", "removeView");
   }

   public void init(FrameRecorder callback) {
      this.callback = callback;
      this.createFpsView();
   }

   public void onFrame(long frameTimeNanos) {
      ++this.frameCount;
      // Zero marks the first frame, which starts the window and is also counted in it.
      if (this.lastFrameTime == 0L) {
         this.lastFrameTime = frameTimeNanos;
      } else {
         if (frameTimeNanos - this.lastFrameTime >= 1000000000L) {
            // Example: 60 frames over 1,000,200,000 ns gives 59.988, and long division truncates
            // it to 59.
            int fps = (int)(float)(1000000000L * (long)this.frameCount / (frameTimeNanos - this.lastFrameTime));
            this.showFps(fps);
            this.lastFrameTime = frameTimeNanos;
            this.frameCount = 0;
         }

      }
   }

   public void onActivityPaused(@NonNull Activity activity) {
      this.detachView(activity);
      this.callback.unscheduleFrame();
   }

   public void onActivityResumed(@NonNull Activity activity) {
      this.attachView(activity);
      this.callback.scheduleFrame();
   }

   private void showFps(int fps) {
      this.fpsView.setText("fps:" + fps);
   }
}
