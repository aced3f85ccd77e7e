/*
 * Groups atomic counters for one named pool: overall totals plus four per-biz arrays, which the
 * constructor fills with zeroed AtomicLongs.
 */
package xmg.mobilebase.threadpool;

import androidx.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

public class ThreadCounters {

  @Deprecated
  @NonNull
  public final AtomicLong queuedCount = new AtomicLong(0);
  @Deprecated
  @NonNull
  public final AtomicLong completedCount = new AtomicLong(0);
  @Deprecated
  @NonNull
  final AtomicLong rejectedCount = new AtomicLong(0);
  @Deprecated
  @NonNull
  final AtomicLong timeoutCount = new AtomicLong(0);
  @NonNull
  public final AtomicLong totalCount = new AtomicLong(0);
  @Deprecated
  @NonNull
  public final AtomicLong runningCount = new AtomicLong(0);
  @Deprecated
  @NonNull
  public final AtomicLong maxRunningCount = new AtomicLong(0);
  @Deprecated
  @NonNull
  public final AtomicLong totalTimeCount = new AtomicLong(0);
  /**
   * One slot for each ThreadBiz ordered before Reserved; the ordinal of Reserved or of any later
   * value is out of range here.
   */
  @Deprecated
  @NonNull
  final AtomicLong[] runningCountsByBiz = new AtomicLong[ThreadBiz.Reserved.ordinal()];
  @Deprecated
  @NonNull
  final AtomicLong[] completedCountsByBiz = new AtomicLong[ThreadBiz.Reserved.ordinal()];
  @Deprecated
  @NonNull
  public final AtomicLong[] totalCountsByBiz = new AtomicLong[ThreadBiz.Reserved.ordinal()];
  @Deprecated
  @NonNull
  public final AtomicLong[] queuedCountsByBiz = new AtomicLong[ThreadBiz.Reserved.ordinal()];
  @NonNull
  public final String name;

  public ThreadCounters(@NonNull String name) {
    this.name = name;

    // All four arrays share one length, so a single loop bounded by runningCountsByBiz fills each
    // of them; without it every slot would be null.
    for(int i = 0; i < runningCountsByBiz.length; ++i) {
      runningCountsByBiz[i] = new AtomicLong(0);
      completedCountsByBiz[i] = new AtomicLong(0);
      queuedCountsByBiz[i] = new AtomicLong(0);
      totalCountsByBiz[i] = new AtomicLong(0);
    }

  }
}
