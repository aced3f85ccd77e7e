/*
 * Detects main-thread stalls and scheduler freezes and reports them. println receives log lines
 * starting with '>' or '<' and forwards them as MSG_TASK_START and MSG_TASK_END to a handler on
 * the "Caton" thread, so all timing state is touched on that one thread. A task start records a
 * FrameSpan and may arm MSG_TIMER_CHECK, which samples the main-thread stack to find one stack
 * held too long, while a task end measures the task's cost. A self-rescheduling MSG_CPU_CHECK
 * measures how late it wakes to spot frozen or delayed scheduling. start must run first, since it
 * creates the handler and the queues.
 */
package xmg.mobilebase.apm.caton;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Printer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.json.JSONObject;

import app.callback.CatonCallback;
import diagnostics.CatonFileUtil;
import app.diagnostics2.DeviceInfoUtil;
import apm.info.CommonInfo;
import app.thread2.TaskExecutor;
import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.ApmManager;
import xmg.mobilebase.apm.common.protocol.PageEvent;

public class CatonPlugin implements Printer {
   /**
    * volatile for the double-checked lazy creation in getInstance.
    */
   private static volatile CatonPlugin INSTANCE;
   private static int MSG_TASK_START = 1001;
   private static int MSG_TASK_END = 1002;
   private static int MSG_CPU_CHECK = 1003;
   private static int MSG_TIMER_CHECK = 1006;
   /**
    * catonStacks starts recycling its oldest span only once its size exceeds 200, so it settles at
    * 201 entries, while the frozen (5) and delay (20) deques recycle at >= and stay at their
    * limit.
    */
   private static int MAX_STACK_RECORDS = 200;
   private static int MAX_FROZEN_RECORDS = 5;
   private static int MAX_DELAY_RECORDS = 20;
   /**
    * Default only; initCooldown replaces it. It gates both arming the stack timer on a task start
    * and uploading in reportCaton.
    */
   private static int cooldownMs = 60_000;
   /**
    * Both the MSG_CPU_CHECK period and the lateness above which a check counts as frozen; lateness
    * between 500 ms and this counts as a delay.
    */
   private static int frozenThresholdMs = 3000;
   /**
    * A foreground task longer than this is uploaded as a message cost; it is also the
    * stack-sampling period of MSG_TIMER_CHECK.
    */
   private static int catonThresholdMs = 1000;
   private static int longCatonThresholdMs = 5_000;
   private SharedPreferences preferences;
   private Handler handler;
   private String currentTaskName;
   private long taskStartTime;
   private boolean foreground;
   private boolean uploadEnabled;
   /**
    * Set before initialization in start, so a second call, or a retry after a failed init, does
    * nothing.
    */
   volatile boolean started;
   private boolean cpuMonitorForeground;
   /**
    * Each deque is its own lock because the public getters expose it to other threads; initQueues
    * creates them only when sampling is enabled.
    */
   private Deque<FrameSpan> catonStacks;
   private Deque<FrameSpan> frozenStacks;
   private Deque<FrameSpan> delayStacks;
   /**
    * Wall-clock ms of the last caton upload, persisted under "lastUploadStackTraceTime" so the
    * cooldown survives a restart.
    */
   private long lastUploadTime;
   private final Set<CatonCallback> listeners = new HashSet();
   /**
    * Filled by collectCustomInfo and also used as the wait/notify monitor shared with
    * uploadCatonInfo.
    */
   private final Map<String, String> businessInfo = new HashMap();
   /**
    * Runs only on the Caton handler thread, so the task and timer fields it alone uses need no
    * lock.
    */
   private final Handler.Callback messageCallback = new Handler.Callback() {
      public boolean handleMessage(@NonNull Message msg) {
         FrameSpan node = null;
         if (msg.what == CatonPlugin.MSG_TASK_START) {
            CatonPlugin.this.currentTaskName = (String)msg.obj;
            CatonPlugin.this.taskStartTime = System.currentTimeMillis();
            CatonPlugin.this.foreground = ApmManager.getInstance().isVisible();
            synchronized(CatonPlugin.this.catonStacks) {
            if (CatonPlugin.this.catonStacks.size() > CatonPlugin.MAX_STACK_RECORDS) {
               try {
                  node = (FrameSpan)CatonPlugin.this.catonStacks.pollFirst();
               } catch (Throwable e) {
                  node = null;
               }

               if (node == null) {
                  node = new FrameSpan(CatonPlugin.this.currentTaskName, CatonPlugin.this.taskStartTime);
               } else {
                  node.reset(CatonPlugin.this.currentTaskName, CatonPlugin.this.taskStartTime);
               }

               CatonPlugin.this.catonStacks.addLast(node);
            } else {
               node = new FrameSpan(CatonPlugin.this.currentTaskName, CatonPlugin.this.taskStartTime);
               CatonPlugin.this.catonStacks.addLast(node);
            }
            }

            // Arms sampling only when uploads are allowed and the cooldown since the last upload
            // has passed. end() marks taskState so the first tick takes a fresh baseline, and the
            // 100 ms delay means a task that ends sooner is never sampled, because task end
            // removes the pending tick.
            if (CatonPlugin.this.uploadEnabled && CatonPlugin.this.taskStartTime - CatonPlugin.this.lastUploadTime > CatonPlugin.cooldownMs) {
               CatonPlugin.this.taskState.end();
               CatonPlugin.this.handler.removeMessages(CatonPlugin.MSG_TIMER_CHECK);
               CatonPlugin.this.handler.sendEmptyMessageDelayed(CatonPlugin.MSG_TIMER_CHECK, 100L);
            }
         } else if (msg.what == CatonPlugin.MSG_TASK_END) {
            long taskEndTime = System.currentTimeMillis();
            synchronized(CatonPlugin.this.catonStacks) {
            if (!CatonPlugin.this.catonStacks.isEmpty()) {
                  // The last span is the one added by the latest task start, because every start
                  // appends one.
                  node = (FrameSpan)CatonPlugin.this.catonStacks.peekLast();
               node.setEndTime(taskEndTime);
               }
            }

            // Times are taken when the handler runs, not when the line was logged. For example,
            // start at 10,000 and end at 11,500 gives 1,500 > 1,000, so the cost is uploaded if
            // the app was in the foreground at start.
            long taskCost = taskEndTime - CatonPlugin.this.taskStartTime;
            if (taskCost > CatonPlugin.catonThresholdMs && CatonPlugin.this.foreground) {
               ApmLog.info("Papm.Caton.CatonPlugin", "taskEndRunnable task: " + CatonPlugin.this.currentTaskName + " cost time: " + taskCost);
               CatonPlugin.this.uploadMessageCost(CatonPlugin.this.extractTaskName(CatonPlugin.this.currentTaskName), taskCost);
            }

            // Stops sampling once the task has finished; the next start re-arms the timer.
            CatonPlugin.this.handler.removeMessages(CatonPlugin.MSG_TIMER_CHECK);
         } else if (msg.what == CatonPlugin.MSG_TIMER_CHECK) {
            // When the app is not visible, the tick is not rescheduled, so sampling stops until a
            // later task start re-arms it.
            if (ApmManager.getInstance().isVisible()) {
               if (CatonPlugin.this.taskState.active) {
                  CatonPlugin.this.taskState.begin(SystemClock.uptimeMillis(), MainThreadStack.getMainThreadStack());
               } else {
                  String stackTrace = MainThreadStack.getMainThreadStack();
                  long cost;
                  // The same stack as the baseline means the main thread is still in the same
                  // place. The baseline is kept, so cost keeps growing, and lastMainCheckTime
                  // limits reports to at most one per 5,000 ms.
                  if (CatonPlugin.this.isSameStack(CatonPlugin.this.taskState.stack, stackTrace)) {
                     cost = SystemClock.uptimeMillis() - CatonPlugin.this.taskState.startTime;
                     if (cost > CatonPlugin.longCatonThresholdMs && SystemClock.uptimeMillis() - CatonPlugin.this.lastMainCheckTime > CatonPlugin.longCatonThresholdMs) {
                        CatonPlugin.this.reportCaton(CatonPlugin.this.taskState.stack, cost);
                        CatonPlugin.this.lastMainCheckTime = SystemClock.uptimeMillis();
                     }
                  } else {
                     cost = SystemClock.uptimeMillis() - CatonPlugin.this.taskState.startTime;
                     // The stack changed, so the old stack ended somewhere inside the last
                     // interval and half of catonThresholdMs is trimmed. For example, a baseline
                     // 2,000 ms ago gives 2,000 - 500 = 1,500 > 1,000, so it is reported before a
                     // new baseline is taken.
                     long reportCost = cost - (long)((double)CatonPlugin.catonThresholdMs * 0.5F);
                     if (reportCost > CatonPlugin.catonThresholdMs) {
                        CatonPlugin.this.reportCaton(CatonPlugin.this.taskState.stack, reportCost);
                     }

                     CatonPlugin.this.taskState.begin(SystemClock.uptimeMillis(), stackTrace);
                  }
               }

               CatonPlugin.this.handler.sendEmptyMessageDelayed(CatonPlugin.MSG_TIMER_CHECK, CatonPlugin.catonThresholdMs);
            }
         } else if (msg.what == CatonPlugin.MSG_CPU_CHECK) {
            long nowTime = System.currentTimeMillis();
            // Counts only intervals that began and ended while visible, so time spent in the
            // background is not taken for a freeze.
            if (CatonPlugin.this.cpuMonitorForeground && ApmManager.getInstance().isVisible()) {
               // msg.obj holds the time this check was expected to run
               long lastCheckTime = (Long)msg.obj;
               // Lateness against the expected run time: arriving 3,500 ms late is frozen (>
               // 3,000), 800 ms late is a delay (> 500), and 500 ms or less is ignored.
               long diff = nowTime - lastCheckTime;
               if (diff > CatonPlugin.frozenThresholdMs) {
                  synchronized(CatonPlugin.this.frozenStacks) {
                  if (CatonPlugin.this.frozenStacks.size() >= CatonPlugin.MAX_FROZEN_RECORDS) {
                        node = (FrameSpan)CatonPlugin.this.frozenStacks.pollFirst();
                     }

                  // node is still null here unless an old span was just recycled.
                  if (node == null) {
                        node = new FrameSpan("cpu not schedule or process frozen.");
                     }

                  // The span covers the interval from the expected run time to the actual run
                  // time.
                  node.updateTimes(lastCheckTime, nowTime);
                  CatonPlugin.this.frozenStacks.addLast(node);
                  }

                  ApmLog.info("Papm.Caton.CatonPlugin", "cpu not schedule or process frozen.");
                  CatonPlugin.this.uploadCpuFrozen(diff);
               } else if (diff > 500L) {
                  synchronized(CatonPlugin.this.delayStacks) {
                  if (CatonPlugin.this.delayStacks.size() >= CatonPlugin.MAX_DELAY_RECORDS) {
                        node = (FrameSpan)CatonPlugin.this.delayStacks.pollFirst();
                     }

                  if (node == null) {
                        node = new FrameSpan("cpu schedule thread delay.");
                     }

                  node.updateTimes(lastCheckTime, nowTime);
                  CatonPlugin.this.delayStacks.addLast(node);
                  }

                  ApmLog.info("Papm.Caton.CatonPlugin", "cpu schedule thread delay.");
                  CatonPlugin.this.uploadCpuFrozen(diff);
               }
            }

            CatonPlugin.this.cpuMonitorForeground = ApmManager.getInstance().isVisible();
            // The next check expects to run at now + 3,000 and is posted with that same delay.
            Message msgCpu = CatonPlugin.this.handler.obtainMessage(CatonPlugin.MSG_CPU_CHECK, nowTime + (long)CatonPlugin.frozenThresholdMs);
            CatonPlugin.this.handler.sendMessageDelayed(msgCpu, (long)CatonPlugin.frozenThresholdMs);
         }

         return true;
      }
   };
   private PendingTask taskState;
   private CatonDetector detectorStrategy;
   private boolean isDebugBuild;
   private long lastMainCheckTime;

   /**
    * The detector, chosen by the debug flag, decides sampling, uploads, cooldown and stack
    * capture.
    */
   private CatonPlugin() {
      this.taskState = new PendingTask();
      this.isDebugBuild = CommonInfo.getInstance().isDebug();
      if (this.isDebugBuild) {
         this.detectorStrategy = new CatonDebugStrategy();
      } else {
         this.detectorStrategy = new DefaultCatonDetector();
      }

   }

   @NonNull
   private Map<String, String> copyBusinessInfo() {
      Map<String, String> result = new HashMap();
      synchronized(this.businessInfo) {
      if (this.businessInfo.isEmpty()) {
            return result;
         } else {
            try {
               result.putAll(this.businessInfo);
            } catch (Throwable e) {
               ApmLog.error("Papm.Caton.CatonPlugin", "getBusinessCustomCatonInfo error", e);
               return result;
            }

         return result;
         }
      }
   }

   /**
    * For example, a detector threshold of 30,000 becomes 60,000 outside the main process.
    */
   private void initCooldown() {
      cooldownMs = this.detectorStrategy.getThreshold();
      boolean multiProcess = !ApmManager.getInstance().isMainProcess();
      if (multiProcess) {
         cooldownMs *= 2;
      }

   }

   /**
    * Needs preferences, which start assigns before calling this.
    */
   private void initQueues() {
      this.catonStacks = new LinkedList();
      this.frozenStacks = new LinkedList();
      this.delayStacks = new LinkedList();
      this.lastUploadTime = this.preferences.getLong("lastUploadStackTraceTime", 0L);
   }

   public static CatonPlugin getInstance() {
      if (INSTANCE != null) {
         return INSTANCE;
      } else {
         synchronized(CatonPlugin.class) {
            if (INSTANCE != null) {
               return INSTANCE;
            } else {
               INSTANCE = new CatonPlugin();
               return INSTANCE;
            }
         }
      }
   }

   /**
    * Null or empty on either side counts as a different stack, so sampling then takes a new
    * baseline.
    */
   private boolean isSameStack(@Nullable String lastStack, @Nullable String curStack) {
      return !TextUtils.isEmpty(lastStack) && !TextUtils.isEmpty(curStack) ? lastStack.equals(curStack) : false;
   }

   /**
    * Callbacks run on a copy of the set taken under its lock. A listener that throws is logged and
    * the remaining listeners are still called.
    */
   private void notifyCatonListeners(@NonNull PageEvent info) {
      CatonEvent record = new CatonEvent(info.getPageId(), info.getStackTrace(), info.getEventTime(), info.getReportTime());
      List<CatonCallback> listenersCopy;
      synchronized(this.listeners) {
         listenersCopy = new ArrayList(this.listeners);
      }

      Iterator iterator = listenersCopy.iterator();

      while(iterator.hasNext()) {
         CatonCallback listener = (CatonCallback)iterator.next();

         try {
            listener.registerListener(record);
         } catch (Throwable e) {
            ApmLog.warn("Papm.Caton.CatonPlugin", "notifyCatonHappened error", e);
         }
      }

   }

   /**
    * Filters run in this order: empty stack, debug build with a debugger attached, cost above 60 ×
    * catonThresholdMs (60,000 ms by default, dropped silently), cooldown, then the detector's
    * veto. Info collection and upload then run on the executor while saveUploadTime starts the
    * cooldown at once.
    */
   private void reportCaton(@Nullable String stackTrace, long cost) {
      ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened cost: " + cost);
      if (TextUtils.isEmpty(stackTrace)) {
         ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened stackTrace is empty, return.");
      } else if (CommonInfo.getInstance().isDebug() && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
         ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened isDebugging, return.");
      } else if (cost > (long)(catonThresholdMs * 60)) {
      } else {
         boolean isInCoolDownTime = System.currentTimeMillis() - this.lastUploadTime < (long) cooldownMs;
         if (isInCoolDownTime) {
            ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened in cd time, return.");
         } else {
            boolean needSendStack = this.detectorStrategy.onCatonDetected(stackTrace, cost);
            if (!needSendStack) {
               ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened catonDetectorStrategy.notifyCatonDetected return false");
            } else {
               this.collectCustomInfo();
               this.uploadCatonInfo(stackTrace, cost);
               this.saveUploadTime();
            }
         }
      }
   }

   // Builds "field4#field6#field7" from the space-separated message log, field 6 cut at '@'.
   private String extractTaskName(String messageLog) {
      String res = "";
      if (messageLog == null) {
         return "";
      } else {
         // Parentheses and colons are removed before splitting. Fewer than five fields give "",
         // and exactly five give only field 4.
         String[] infos = messageLog.replaceAll("[():]", "").split(" ");
         if (infos.length > 4) {
            res = res + infos[4];
         }

         if (infos.length > 6) {
            String callback = infos[6];
            if (callback.contains("@")) {
               res = res + "#" + callback.substring(0, callback.indexOf("@"));
            } else {
               res = res + "#" + callback;
            }
         }

         if (infos.length > 7) {
            res = res + "#" + infos[7];
         }

         return res;
      }
   }

   private void saveUploadTime() {
      this.lastUploadTime = System.currentTimeMillis();
      // apply() writes to disk asynchronously; the in-memory field is what the cooldown checks
      // use.
      this.preferences.edit().putLong("lastUploadStackTraceTime", this.lastUploadTime).apply();
   }

   /**
    * Runs on the "Common" thread and is sampled by getMaxCpuStackCount; timeCost is the lateness
    * in ms.
    */
   private void uploadCpuFrozen(final long cost) {
      if (ApmManager.getInstance().isVisible()) {
         HandlerThread thread = TaskExecutor.getInstance().getNamedThread("Common");
         TaskExecutor.getInstance().newHandler(thread.getLooper()).post(new Runnable() {
            public void run() {
               LinkedHashMap<String, String> customKeyValue = new LinkedHashMap();
               customKeyValue.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
               customKeyValue.put("processName", ApmManager.getInstance().getProcessShortName());
               LinkedHashMap<String, String> extrasKeyValue = new LinkedHashMap();
               extrasKeyValue.put("brand", DeviceInfoUtil.getBrand());
               extrasKeyValue.put("model", Build.MODEL);
               extrasKeyValue.put("foreground", ApmManager.getInstance().isVisible() ? "1" : "0");
               LinkedHashMap<String, Float> extraFloatKeyValue = new LinkedHashMap();
               extraFloatKeyValue.put("timeCost", (float)cost * 1.0F);
               extraFloatKeyValue.put("liveTime", ApmManager.getInstance().getElapsedSeconds() * 1.0F);
               extraFloatKeyValue.put("deviceBenchmarkLevel", CommonInfo.getInstance().getDeviceBenchmarkLevel() * 1.0F);
               extraFloatKeyValue.put("batteryCapacity", DeviceInfoUtil.getBatteryCapacity() * 1.0F);
               int sampleRate = CatonConfig.getInstance().getMaxCpuStackCount();
               if (sampleRate > 0) {
                  ApmManager.getInstance().getApmConfig().reportEvent(sampleRate, customKeyValue, extrasKeyValue, extraFloatKeyValue, true);
               }
            }
         });
      }
   }

   /**
    * A null name uploads nothing; the sample rate comes from getMaxStackCount.
    */
   private void uploadMessageCost(@Nullable final String msgName, final long cost) {
      if (msgName != null) {
         if (ApmManager.getInstance().isVisible()) {
            HandlerThread thread = TaskExecutor.getInstance().getNamedThread("Common");
            TaskExecutor.getInstance().newHandler(thread.getLooper()).post(new Runnable() {
               public void run() {
                  LinkedHashMap<String, String> customKeyValue = new LinkedHashMap();
                  customKeyValue.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
                  customKeyValue.put("processName", ApmManager.getInstance().getProcessShortName());
                  LinkedHashMap<String, String> extrasKeyValue = new LinkedHashMap();
                  extrasKeyValue.put("brand", DeviceInfoUtil.getBrand());
                  extrasKeyValue.put("model", Build.MODEL);
                  extrasKeyValue.put("msgName", msgName);
                  extrasKeyValue.put("foreground", ApmManager.getInstance().isVisible() ? "1" : "0");
                  LinkedHashMap<String, Float> extraFloatKeyValue = new LinkedHashMap();
                  extraFloatKeyValue.put("timeCost", (float)cost * 1.0F);
                  extraFloatKeyValue.put("liveTime", ApmManager.getInstance().getElapsedSeconds() * 1.0F);
                  extraFloatKeyValue.put("deviceBenchmarkLevel", CommonInfo.getInstance().getDeviceBenchmarkLevel() * 1.0F);
                  extraFloatKeyValue.put("batteryCapacity", DeviceInfoUtil.getBatteryCapacity() * 1.0F);
                  int sampleRate = CatonConfig.getInstance().getMaxStackCount();
                  if (sampleRate > 0) {
                     ApmManager.getInstance().getApmConfig().reportEvent(sampleRate, customKeyValue, extrasKeyValue, extraFloatKeyValue, true);
                  }
               }
            });
         }
      }
   }

   public void start(@NonNull CatonConfig2 initData) {
      // Assigned on every call, even when already started.
      this.preferences = ApmManager.getInstance().getSharedPreferences();
      ApmLog.info("Papm.Caton.CatonPlugin", "start started: " + this.started);
      if (!this.started) {
         this.started = true;

         try {
            CatonConfig.getInstance().initialize(initData);
         } catch (Throwable e) {
            ApmLog.error("Papm.Caton.CatonPlugin", "CatonPluginInitData.syncInit error", e);
         }

         FrameRecorderGate.initFrameRecorder();
         HandlerThread thread = TaskExecutor.getInstance().getNamedThread("Caton");
         // The handler must exist before setMessageLogger registers this printer, since println
         // posts to it.
         this.handler = TaskExecutor.getInstance().newHandlerWithCallback(thread.getLooper(), this.messageCallback);
         if (this.detectorStrategy.isStackCaptureEnabled()) {
            IdleHandlerHooker.getInstance().hookIdleHandlers();
         }

         if (ApmManager.getInstance().isMainProcess()) {
            TaskExecutor.getInstance().execute(new Runnable() {
               public void run() {
                  CatonFileUtil.init();
               }
            });
         }

         boolean enable = this.detectorStrategy.isSampleEnabled();
         ApmLog.info("Papm.Caton.CatonPlugin", "catonDetectorStrategy.isCatonPluginEnable: " + enable);
         if (enable) {
            this.initCooldown();
            this.initQueues();
            initData.setMessageLogger(this);
            this.uploadEnabled = this.detectorStrategy.isEnabled();
            // Stack uploads are limited to the main process even when the detector allows them.
            this.uploadEnabled = this.uploadEnabled && ApmManager.getInstance().isMainProcess();
            this.cpuMonitorForeground = ApmManager.getInstance().isVisible();
            // Starts the CPU check loop; msg.obj carries the expected run time.
            Message msgCpu = this.handler.obtainMessage(MSG_CPU_CHECK, System.currentTimeMillis() + (long)frozenThresholdMs);
            this.handler.sendMessageDelayed(msgCpu, (long)frozenThresholdMs);
            ApmLog.info("Papm.Caton.CatonPlugin", "catonDetectorStrategy.isCatonUploadEnable: " + this.uploadEnabled);
         }
      }
   }

   /**
    * Runs on the logging thread and only posts messages, so time spent waiting in the Caton queue
    * is added to the measured costs.
    */
   public void println(String log) {
      if (!TextUtils.isEmpty(log)) {
         boolean isStart = log.startsWith(">");
         boolean isEnd = log.startsWith("<");
         if (!isStart && !isEnd) {
            ApmLog.info("Papm.Caton.CatonPlugin", "println not start and not end.");
         } else {
            if (isStart) {
               Message msg1 = this.handler.obtainMessage(MSG_TASK_START, log);
               this.handler.sendMessage(msg1);
            } else {
               Message msg2 = this.handler.obtainMessage(MSG_TASK_END, log);
               this.handler.sendMessage(msg2);
            }

         }
      }
   }

   private void collectCustomInfo() {
      TaskExecutor.getInstance().execute(new Runnable() {
         public void run() {
            synchronized(CatonPlugin.this.businessInfo) {
            // Cleared first, so only info from the current listeners goes into this report.
            CatonPlugin.this.businessInfo.clear();
            }

            List<CatonCallback> listenersCopy;
            synchronized(CatonPlugin.this.listeners) {
            listenersCopy = new ArrayList(CatonPlugin.this.listeners);
            }

            Iterator iterator = listenersCopy.iterator();

            while(iterator.hasNext()) {
               CatonCallback listener = (CatonCallback)iterator.next();
               Map callbackInfo = null;

               try {
                  callbackInfo = listener.getExtraInfo();
               } catch (Throwable e) {
                  ApmLog.warn("Papm.Caton.CatonPlugin", "collectCallbackCustomData error", e);
               }

               if (callbackInfo != null && !callbackInfo.isEmpty()) {
                  synchronized(CatonPlugin.this.businessInfo) {
                  // Later listeners overwrite earlier ones when keys are duplicated.
                  CatonPlugin.this.businessInfo.putAll(callbackInfo);
                  }
               }
            }

            // wakes the upload task waiting for the collected info
            synchronized(CatonPlugin.this.businessInfo) {
            CatonPlugin.this.businessInfo.notify();
            }
         }
      });
   }

   private void uploadCatonInfo(@Nullable final String stackTrace, final long cost) {
      TaskExecutor.getInstance().execute(new Runnable() {
         public void run() {
            long start = SystemClock.elapsedRealtime();
            synchronized(CatonPlugin.this.businessInfo) {
            try {
               // Waits up to 1,000 ms and continues on either notify or timeout, using whatever
               // businessInfo holds at that point.
               CatonPlugin.this.businessInfo.wait(1000L);
               } catch (InterruptedException e) {
                  ApmLog.error("Papm.Caton.CatonPlugin", "recordAndUploadCatonInfo error", e);
               }
            }

            long end = SystemClock.elapsedRealtime() - start;
            ApmLog.info("Papm.Caton.CatonPlugin", "recordAndUploadCatonInfo collect callback extraInfo timecost: " + end);
            Map<String, String> extraInfo = new HashMap();
            // Background extra info goes in first, so business info overrides it on duplicate
            // keys.
            Map<String, String> initExtraInfo = CatonConfig.getInstance().getExtraInfo(false);
            if (initExtraInfo != null && !initExtraInfo.isEmpty()) {
               extraInfo.putAll(initExtraInfo);
            }

            Map<String, String> customExtraInfo = CatonPlugin.this.copyBusinessInfo();
            if (customExtraInfo != null && !customExtraInfo.isEmpty()) {
               extraInfo.putAll(customExtraInfo);
            }

            PageEvent info = PageEvent.PageEventBuilder.create().setPageId("NORMAL").setEventTime(System.currentTimeMillis()).setReportTime(cost).setStackTrace(stackTrace).setStackThreadName(Looper.getMainLooper().getThread().getName()).setStackTime(Looper.getMainLooper().getThread().getId()).setExtras(extraInfo).build();
            if (info == null) {
               ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened, info is null, return.");
            } else {
               JSONObject json = CatonFileUtil.toJson(info);
               if (json == null) {
                  ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened, json obj is null, return.");
               } else {
                  String filePath = CatonFileUtil.writeToFile(json.toString());
                  ApmLog.info("Papm.Caton.CatonPlugin", "onCatonHappened, upload filePath is: " + filePath);
                  CatonFileUtil.upload(json, filePath);
                  // Listeners are notified only after the JSON was built, written and handed to
                  // upload.
                  CatonPlugin.this.notifyCatonListeners(info);
               }
            }
         }
      });
   }

   @Nullable
   public Queue<FrameSpan> getFrozenStacks() {
      return this.frozenStacks;
   }

   @Nullable
   public Queue<FrameSpan> getCatonStacks() {
      return this.catonStacks;
   }

   @Nullable
   public Queue<FrameSpan> getDelayStacks() {
      return this.delayStacks;
   }

   /**
    * Baseline for stack sampling, used only on the Caton thread. begin stores the time and stack
    * and clears active; end sets active so the next tick takes a new baseline.
    */
   private static class PendingTask {
      public String stack;
      public long startTime;
      public boolean active;

      private PendingTask() {
      }

      public void begin(long time, @Nullable String stackTrace) {
         this.active = false;
         this.startTime = time;
         this.stack = stackTrace;
      }

      public void end() {
         this.active = true;
      }
   }
}
