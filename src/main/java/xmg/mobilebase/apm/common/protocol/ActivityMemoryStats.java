/*
 * Keeps per-activity memory counters in one process-wide map and turns them into a readable text
 * report. The nested stats type orders entries by net usage, which is foreground plus background
 * allocation minus frees, and formats its own sizes through DeviceInfoUtil.formatSize. dump walks
 * the shared map, numbers each entry that has any allocation, and resets the numbering after a
 * successful pass. The map and the counter are static, so every caller in the process shares one
 * set of stats.
 */
package xmg.mobilebase.apm.common.protocol;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;

import app.diagnostics2.DeviceInfoUtil;

public class ActivityMemoryStats {
    /**
     * Concurrent map shared across threads; dump iterates its values without any extra locking.
     */
    public static ConcurrentHashMap<String, ActivityStats> activities = new ConcurrentHashMap<>();

    /**
     * Running index put in front of each dumped entry; a successful dump resets it to zero, so
     * each report starts numbering at 0.
     */
    private static int dumpCount = 0;


    /**
     * Equality and hashCode use only activityName, so two entries with the same name are equal
     * whatever their counters hold, while compareTo can return 0 for entries with different names.
     */
    public static class ActivityStats implements Comparable<ActivityStats> {
        private String activityName;
        private String pageUrl;

        /**
         * 前台申请的内存数量
         */
        private int foregroundAlloc;

        /**
         * 后台申请的内存数量
         */
        private int backgroundAlloc;

        /**
         * 总共释放的内存数量
         */
        private int freeCount;

        /**
         * 在前台的时候，被标记更新次数
         */
        private int foregroundUpdates;

        /**
         * 在后台的时候，被标记更新次数
         */
        private int backgroundUpdates;

        /**
         * destroy时被标记更新的次数
         */
        private int destroyUpdates;

        @Override
        public int compareTo(ActivityStats stats) {
            // A null argument makes this entry sort first.
            if (stats == null) {
                return -1;
            }

            //这里按内存使用排序
            int usage = this.foregroundAlloc + this.backgroundAlloc - this.freeCount;
            int compareUsage = stats.foregroundAlloc + stats.backgroundAlloc - stats.freeCount;

            // Descending order: usage 300 against 200 returns -1, so the entry using more memory
            // sorts first.
            if (usage > compareUsage) {
                return -1;
            }

            return usage == compareUsage ? 0 : 1;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // Needs a non-null activityName on this object, otherwise the call throws
            // NullPointerException; hashCode has the same precondition.
            return obj instanceof ActivityStats && this.activityName.equals(((ActivityStats) obj).activityName);
        }

        @Override
        public int hashCode() {
            return this.activityName.hashCode();
        }

        @NonNull
        @Override
        public String toString() {
            // Total allocation without frees; the net figure at the end subtracts freeCount from
            // this.
            int usage = foregroundAlloc + backgroundAlloc;
            int updateCount = foregroundUpdates + backgroundUpdates;
            //避免除零
            updateCount = Math.max(updateCount, 1);

            // Both divisors are clamped to at least 1, and integer division truncates: 7 allocated
            // over 2 updates prints formatSize(3), and 500 allocated with no updates prints
            // formatSize(500).
            int destroyCount = Math.max(destroyUpdates, 1);

            return "INFO of ACTIVITY " + activityName + " \n"

                    + "************* Page URL " + pageUrl + "\n"

                    + "*************Allocated TOTAL #"
                    + DeviceInfoUtil.formatSize(usage)
                    + ", FOREGROUND #" + DeviceInfoUtil.formatSize(foregroundAlloc)
                    + ", BACKGROUND #" + DeviceInfoUtil.formatSize(backgroundAlloc) + "\n"

                    + "*************FOREGROUND updated #" + foregroundUpdates + " times, "
                    + "BACKGROUND updated #" + backgroundUpdates + " times.\n"
                    + "*************THE AVERAGE ALLOC is "
                    + "#" + DeviceInfoUtil.formatSize(usage / updateCount) + "\n"

                    + "*************DESTROY TOTAL FREE #"
                    + DeviceInfoUtil.formatSize(freeCount) + ", destroy update count: #" + destroyUpdates
                    + ", AVERAGE FREE #" + DeviceInfoUtil.formatSize(freeCount / destroyCount)
                    + "\n"

                    + "*************NET ALLOC: #" + DeviceInfoUtil.formatSize(usage - freeCount);
        }
    }

    public static String dump() {
        StringBuilder sb = new StringBuilder();
        try {
            for (ActivityStats stats : activities.values()) {
                // The bitwise OR is nonzero when either count is nonzero, so entries that only
                // freed memory are skipped.
                if (0 != (stats.foregroundAlloc | stats.backgroundAlloc)) {
                    sb.append(dumpCount++).append(") ").append(stats.toString()).append("\n");
                }
            }
            // Reached only on success; if an exception is thrown, the counter keeps its value and
            // the next report continues from there.
            dumpCount = 0;
            return sb.toString();
        } catch (Exception e) {
            // On any failure the report is just the exception message, which can be null.
            return e.getMessage();
        }
    }
}
