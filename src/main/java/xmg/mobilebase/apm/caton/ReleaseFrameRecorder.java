/*
 * Measures frame rate and dropped frames while a large RecyclerView scrolls and sends them as FPS
 * reports. Each newly resumed activity gets fragment lifecycle callbacks. 500 ms after a fragment
 * resumes, its view is searched for a RecyclerView covering over half the screen, which then gets
 * the shared scroll listener. A drag starts FrameRecorder frame scheduling and onFrame stores the
 * timestamps. Going idle stops scheduling and posts analysis of a copy to the work handler, which
 * appends a FpsAndDropFrameInfo and notifies callbacks. When an activity pauses, computeTask
 * uploads the stored entries in batches of at most 100.
 */
package xmg.mobilebase.apm.caton;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import xmg.mobilebase.putils.JsonUtils;
import apm.info.CommonInfo;
import app.thread2.TaskExecutor;
import xmg.mobilebase.apm.crash.data.CrashUploader;
import xmg.mobilebase.apm.caton.protocol.FpsPayload;
import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.protocol.BaseReportInfo;
import xmg.mobilebase.apm.common.protocol.ExtraInfo;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class ReleaseFrameRecorder implements FrameListener {

  private static final String TAG = "Papm.Caton.ReleaseFrameRecorder";

  private FrameRecorder frameRecorder;
  private Handler handler;
  private boolean scrolling;
  private int scrollDirection;
  private int screenWidth;
  private int screenHeight;

  /**
   * Integer division gives 16666666 ns, the length of one frame at 60 fps.
   */
  private long frameIntervalNs = 1000000000 / 60;
  /**
   * 300 slots hold five seconds at 60 fps; onFrame ignores frames once the array is full.
   */
  private long[] frames = new long[5 * 60];
  /**
   * Index of the next free slot in frames, and the number of timestamps recorded since the last
   * start.
   */
  private int frameCount = 0;

  /**
   * Drop-count thresholds, largest first, set in init and used to choose a bucket in
   * computeFpsAndDrops.
   */
  private int[] frameIntervals;
  private boolean recording;

  private List<WeakReference<Activity>> activities = new ArrayList<>();
  /**
   * Filled by computeFpsAndDrops and drained by computeTask; both run as posts on the same work
   * handler, so they never overlap.
   */
  private List<FpsAndDropFrameInfo> fpsAndDropFrameInfoList = new ArrayList<>();

  private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
      // Idle ends a measurement only if a drag started one.
      if (newState == RecyclerView.SCROLL_STATE_IDLE) { // 滚动停止
        if (scrolling) {
          String viewDesc = recyclerView.getClass().getSimpleName();
          // Direction 1 comes from a positive dy in onScrolled; any other value is reported as
          // scroll_up.
          String scrollType = scrollDirection == 1 ? "scroll_down" : "scroll_up";
          stopFrameRecorder(scrollType, viewDesc);
          if (scrollDirection == 1) {
            // After a downward scroll, newly shown children may hold nested lists, so the first
            // large RecyclerView among them gets the listener as well.
            attachToChild(recyclerView);
          }
          scrollDirection = 0;
          scrolling = false;
        }
      } else if (newState == RecyclerView.SCROLL_STATE_DRAGGING) { // 开始滚动
        // Further DRAGGING events during the same scroll do not restart recording or clear
        // collected frames.
        if (!scrolling) {
          startFrameRecorder();
          scrolling = true;
        }
      }
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
      // The last onScrolled call wins; dy of 0 counts as direction 2.
      scrollDirection = dy > 0 ? 1 : 2;
    }
  };

  private Runnable computeTask = new Runnable() {
    @Override
    public void run() {
      ApmLog.info(TAG, "fpsAndDropFrameInfoList size: " + fpsAndDropFrameInfoList.size());
      // Fewer than three entries stay in the list and wait for a later pause.
      if (fpsAndDropFrameInfoList.size() < 3) {
        return;
      }
      List<FpsAndDropFrameInfo> batch = fpsAndDropFrameInfoList;
      if (fpsAndDropFrameInfoList.size() > 100) {
        // subList is a view, so clearing it removes only the first 100 entries from the backing
        // list and leaves the rest for the next run.
        batch = fpsAndDropFrameInfoList.subList(0, 100);
      }
      // The JSON is built before the batch is cleared, so the upload carries exactly this batch.
      String json = buildReportJson(batch);
      batch.clear();

      // The upload runs on a TaskExecutor thread; a failure is only logged, and the entries are
      // already gone from the list.
      TaskExecutor.getInstance().execute(new Runnable() {
        @Override
        public void run() {
          try {
            CrashUploader.upload(json);
            ApmLog.info(TAG, "uploadFpsAndDropFrameInfo: " + json);
          } catch (Throwable t) {
            ApmLog.error(TAG, Log.getStackTraceString(t));
          }
        }
      });
    }
  };

  private void stopFrameRecorder(@NonNull String scrollType, @Nullable String viewDesc) {
    // A pause with no scroll in progress finds recording false and returns here.
    if (!recording) {
      return;
    }
    ApmLog.info(TAG, "stopFrameRecorder frameIndex: " + frameCount);
    frameRecorder.unscheduleFrame();
    // The copy keeps the analysed frames apart from the array, which the next drag starts
    // overwriting from index 0.
    long[] frames = Arrays.copyOfRange(this.frames, 0, frameCount);
    // The page recorded is whatever CommonInfo reports as last page when the scroll stops.
    String url = CommonInfo.getInstance().getLastPageUrl();
    postCompute(url, frames, scrollType, viewDesc);
    recording = false;
  }

  private RecyclerView findRecyclerView(@Nullable View view) {
    if (view == null) {
      return null;
    }
    // The size check applies at every level, so the search never descends into a view of half the
    // screen or less. On a 1080x1920 screen the limit is 1036800 px, and a 1080x900 view (972000
    // px) is skipped with all its children.
    if (!isLargeView(view)) {
      return null;
    }
    if (view instanceof RecyclerView) {
      return (RecyclerView) view;
    }
    if (view instanceof ViewGroup) {
      ViewGroup vg = (ViewGroup) view;
      int count = vg.getChildCount();
      for (int i = 0; i < count; i++) {
        View child = vg.getChildAt(i);
        if (child == null) {
          continue;
        }
        // Depth-first: the first large RecyclerView found in child order is returned.
        RecyclerView rv = findRecyclerView(child);
        if (rv != null) {
          return rv;
        }
      }
    }
    return null;
  }

  public static String buildReportJson(@NonNull List<FpsAndDropFrameInfo> list) {
    // Category 5 with event time 0; the report time is in seconds.
    ExtraInfo extraInfo = ExtraInfo.ExtraInfoBuilder.create()
            .setCategory(5)
            .setEventType("FPS")
            .setEventTime(0)
            .setReportTime(System.currentTimeMillis() / 1000).build();

    Map<String, String> extrasFpsInfo = FrameRecorder.getInstance().collectExtras();

    FpsPayload payload = FpsPayload.FpsPayloadBuilder.create()
            .setFpsAndDropFrameInfoList(list)
            .setExtraInfo(extraInfo)
            .setExtras(extrasFpsInfo)
            .build();

    // The payload is serialised to a JSON string and nested inside the outer JSON; the trace id is
    // a random UUID with its dashes removed.
    BaseReportInfo info = BaseReportInfo.BaseReportInfoBuilder.create()
            .setPayload(JsonUtils.toJson(payload))
            .setMsgType("FPS")
            .setTraceId(UUID.randomUUID().toString().replace("-", ""))
            .build();

    return JsonUtils.toJson(info);
  }

  private void attachScrollListener(@Nullable View view) {
    RecyclerView recyclerView = findRecyclerView(view);
    if (recyclerView != null) {
      attachListener(recyclerView);
    }
  }

  private void attachToChild(@NonNull RecyclerView recyclerView) {
    // Only the first child whose subtree has a large RecyclerView gets the listener, because the
    // loop stops there.
    int count = recyclerView.getChildCount();
    for (int i = 0; i < count; i++) {
      View child = recyclerView.getChildAt(i);
      if (child == null) {
        continue;
      }
      RecyclerView rv = findRecyclerView(child);
      if (rv != null) {
        attachListener(rv);
        break;
      }
    }
  }

  private void attachListener(@NonNull RecyclerView rv) {
    // The same listener instance is shared by every list, and removing it first keeps repeated
    // attaches from adding it twice.
    rv.removeOnScrollListener(onScrollListener);
    rv.addOnScrollListener(onScrollListener);
  }

  private boolean hasActivityExists(@NonNull Activity activity) {
    // Activities are matched by identity; references that have been cleared are skipped, not
    // removed.
    for (WeakReference<Activity> ref : activities) {
      if (ref == null) {
        continue;
      }
      Activity a = ref.get();
      if (a != null && a == activity) {
        return true;
      }
    }
    return false;
  }

  private boolean isLargeView(View view) {
    // A view counts as large when its pixel area is more than half the screen's; before layout its
    // width and height are 0, so it never qualifies.
    return view.getWidth() * view.getHeight() > screenWidth * screenHeight * 0.5;
  }

  private void computeFpsAndDrops(long[] frameList, String page, @NonNull String scrollType, @Nullable String viewDesc) {
    if (frameList == null || frameList.length == 0) {
      ApmLog.info(TAG, "obtainFpsAndDropFrameInfoAndUpload frameList is empty, return.");
      return;
    }

    int frameLength = frameList.length;
    int lastFrameItem = frameLength - 1;
    // A recording spanning under 200 ms in total produces no entry.
    if (frameList[lastFrameItem] - frameList[0] < 200 * 1000000F) {
      ApmLog.info(TAG, "obtainFpsAndDropFrameInfoAndUpload time too short return.");
      return;
    }

    List<Integer> fpsList = new ArrayList<>();
    Map<Integer, Integer> totalDropFrameMap = new HashMap<>();

    int startIndex = 0;

    for (int i = 1; i < frameLength; i++) {
      // One FPS sample per window of at least 2s (or up to the last frame), skipping windows under 200ms.
      if ((frameList[i] - frameList[startIndex] >= 2000 * 1000000L || i == lastFrameItem)
          && frameList[i] - frameList[startIndex] >= 200 * 1000000F) {
        // Frames per second over the window: 120 frames over 2000000000 ns gives 120 * 10^9 / (2 *
        // 10^9) = 60, and the result is capped at 60.
        float dist = (float) ((i - startIndex) * 1000000000L / (frameList[i] - frameList[startIndex]));
        fpsList.add(Math.min((int) dist, 60));

        startIndex = i;
      }
      double score = (double) (frameList[i] - frameList[i - 1]);
      // A frame interval is converted to missed frames by subtracting half a frame and dividing by
      // one frame. For example, 50 ms gives (50000000 - 8333333) / 16666666 ≈ 2.5, which becomes
      // 2, and a normal 16.7 ms interval gives 0.
      int droppedFrameCount = (int) ((score - frameIntervalNs * 0.5) / frameIntervalNs);

      // Bucket index counts up from the smallest drop threshold that was reached.
      int index = 0;
      // Thresholds {25, 14, 7, 3, 1, 0} map to buckets 0 to 5: 2 dropped frames first reaches 1,
      // at j = 4, giving bucket 1; 30 reaches 25, giving bucket 5; and 0 gives bucket 0.
      for (int j = 0; j < frameIntervals.length; j++) {
        if (droppedFrameCount >= frameIntervals[j]) {
          index = frameIntervals.length - j - 1;
          break;
        }
      }

      // One count is added per frame interval, so the bucket counts sum to frameList.length - 1.
      if (totalDropFrameMap.containsKey(index)) {
        totalDropFrameMap.put(index, totalDropFrameMap.get(index) + 1);
      } else {
        totalDropFrameMap.put(index, 1);
      }
    }
    ApmLog.info(TAG, "fps is: " + fpsList);
    ApmLog.info(TAG, "dropFrame is: " + totalDropFrameMap);

    FpsAndDropFrameInfo info = new FpsAndDropFrameInfo(page, fpsList, totalDropFrameMap, scrollType, viewDesc);
    fpsAndDropFrameInfoList.add(info);
    // Callbacks see the entry after it has been queued for upload.
    frameRecorder.notifyCallbacks(info);
  }

  private void registerFragmentCallbacks(Activity activity) {
    // Framework fragments get callbacks only on Android O and later; support fragments do whenever
    // the activity is a FragmentActivity. Passing true also covers child fragments.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      activity.getFragmentManager().registerFragmentLifecycleCallbacks(new android.app.FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(FragmentManager fm, final android.app.Fragment f) {
          // The 500 ms delay gives the fragment view time for layout, since isLargeView reads its
          // laid-out width and height; a null view is handled by findRecyclerView.
          TaskExecutor.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              attachScrollListener(f.getView());
            }
          }, 500);
        }
      }, true);
    }
    if (activity instanceof FragmentActivity) {
      FragmentActivity fragmentActivity = (FragmentActivity) activity;
      fragmentActivity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentResumed(@NonNull androidx.fragment.app.FragmentManager fm, @NonNull final androidx.fragment.app.Fragment f) {
          TaskExecutor.getInstance().getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
              attachScrollListener(f.getView());
            }
          }, 500);
        }
      }, true);
    }
  }

  private void startFrameRecorder() {
    ApmLog.info(TAG, "startFrameRecorder");
    // The index is reset before scheduling, so the first frame of this scroll lands at index 0.
    resetFrameIndex();
    frameRecorder.scheduleFrame();
    recording = true;
  }

  private void postCompute(String url, long[] frames, @NonNull String scrollType, @Nullable String viewDesc) {
    // Analysis runs on the work handler, off the thread that handles scroll events.
    handler.post(new Runnable() {
      @Override
      public void run() {
        computeFpsAndDrops(frames, url, scrollType, viewDesc);
      }
    });
  }

  private void resetFrameIndex() {
    frameCount = 0;
  }

  @Override
  public void init(FrameRecorder frameRecorder) {
    this.frameRecorder = frameRecorder;
    handler = TaskExecutor.getInstance().getWorkHandler();
    Context context = ApmManager.getInstance().getApplication();
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;
    // The thresholds must stay in descending order for the bucket loop in computeFpsAndDrops to
    // pick the largest threshold reached.
    frameIntervals = new int[]{25, 14, 7, 3, 1, 0};
  }

  @Override
  public void onFrame(long frameTimeNanos) {
    // Once 300 frames are stored, later frames of a long scroll are dropped.
    if (frameCount >= frames.length) {
      return;
    }
    frames[frameCount++] = frameTimeNanos;
  }

  @Override
  public void onActivityPaused(@NonNull Activity activity) {
    // This first ends any scroll still in progress as no_scroll. Its analysis is posted before
    // computeTask on the same handler, so that entry is in the list when computeTask runs.
    stopFrameRecorder("no_scroll", null);
    handler.post(computeTask);
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    scrollDirection = 0;
    // Fragment callbacks are registered once per activity instance; a resumed activity already in
    // the list only has its direction reset.
    if (hasActivityExists(activity)) {
      return;
    }
    activities.add(new WeakReference<>(activity));
    registerFragmentCallbacks(activity);
  }
}
