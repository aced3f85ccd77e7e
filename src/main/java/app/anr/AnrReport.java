/*
 * Carries a parsed ANR report behind getters only, with every value supplied through
 * AnrReportBuilder. Most builder setters copy their argument, but setBuildInfo turns null into an
 * empty string. setThreads parses a raw trace at once through AnrTraceParser.parseAnrTrace.
 * setDataStorageSize, setMemoryInfo and setCpuUsage also write their values to ApmLog, and the
 * last two log one line at a time. build returns the report only when that parsed thread list is
 * non-empty, so setThreads must be called with a trace that yields at least one kept thread.
 */
package app.anr;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.Map;

import xmg.mobilebase.apm.common.ApmLog;

public class AnrReport {
    private String reasonInfo;
    private String processName;
    private String stackTraceInfo;
    private String appVersion;
    private String packageName;
    private String buildInfo;
    private String summary;
    private String dataStorageSize;
    private String memoryInfo;
    private String cpuUsage;
    private String stackSummary;
    private String extraLog;
    private String threadDump;
    private String memoryDump;
    private String logFile;
    private long happenTime;
    private boolean isForeground;
    private boolean isBackground;
    private long usageDuration;

    /**
     * Filled only by setThreads, in the order parseAnrTrace returns, with a "main" thread placed
     * at index 0.
     */
    private List<ThreadInfo> threads;

    /**
     * Stored as the map passed to setExtraInfo, which may be null.
     */
    private Map<String, String> extraInfo;

    private AnrReport() {
        // do nothing
    }

    @NonNull
    public String getAppVersion() {
        return appVersion;
    }

    public String getReasonInfo() {
        return reasonInfo;
    }

    public long getUsageDuration() {
        return usageDuration;
    }

    public String getCpuUsage() {
        return cpuUsage;
    }

    public String getProcessName() {
        return processName;
    }

    public long getHappenTime() {
        return happenTime;
    }

    public String getLogFile() {
        return logFile;
    }

    public boolean isForeground() {
        return isForeground;
    }

    public String getExtraLog() {
        return extraLog;
    }

    public String getStackTraceInfo() {
        return stackTraceInfo;
    }

    public String getDataStorageSize() {
        return dataStorageSize;
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }

    @NonNull
    public String getSummary() {
        return summary;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public String getStackSummary() {
        return stackSummary;
    }

    public String getThreadDump() {
        return threadDump;
    }

    public String getMemoryDump() {
        return memoryDump;
    }

    public boolean isBackground() {
        return isBackground;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getBuildInfo() {
        return buildInfo;
    }


    public static class AnrReportBuilder {
        /**
         * The single instance that every setter writes to and that build returns. A later setter
         * call changes a report already built.
         */
        private AnrReport report = new AnrReport();
        /**
         * Splits content on "\n" and logs each piece under the Papm.AnrInfo.Builder tag. Null or
         * empty content logs nothing.
         */
        private void parseLines(@Nullable String content) {
            if (TextUtils.isEmpty(content)) {
                return;
            }

            String[] lines = content.split("\n");
            if (lines == null) {
                return;
            }

            for (String line : lines) {
                ApmLog.f("Papm.AnrInfo.Builder", line);
            }
        }

        private AnrReportBuilder() {
            // do nothing
        }

        public static AnrReportBuilder newBuilder() {
            return new AnrReportBuilder();
        }

        public AnrReportBuilder setAppVersion(@NonNull String appVersion) {
            report.appVersion = appVersion;
            return this;
        }

        public AnrReportBuilder setStackTraceInfo(@NonNull String stackTraceInfo) {
            report.stackTraceInfo = stackTraceInfo;
            return this;
        }

        public AnrReportBuilder setMemoryDump(@Nullable String memoryDump) {
            report.memoryDump = memoryDump;
            return this;
        }

        public AnrReportBuilder setLogFile(@Nullable String logFile) {
            report.logFile = logFile;
            return this;
        }

        public AnrReportBuilder setThreadDump(@Nullable String threadDump) {
            report.threadDump = threadDump;
            return this;
        }

        public AnrReportBuilder setHappenTime(long happenTime) {
            report.happenTime = happenTime;
            return this;
        }

        public AnrReportBuilder setExtraInfo(@Nullable Map<String, String> extraInfo) {
            report.extraInfo = extraInfo;
            return this;
        }

        public AnrReportBuilder setReasonInfo(@Nullable String reasonInfo) {
            report.reasonInfo = reasonInfo;
            return this;
        }

        /**
         * Parsing happens here, not in build. verbose makes the parser log every raw trace line.
         * Each call also resets and may reset AnrTraceParser.baseOdexLine.
         */
        public AnrReportBuilder setThreads(@NonNull String trace, boolean verbose) {
            report.threads = AnrTraceParser.parseAnrTrace(trace, verbose);

            return this;
        }

        public AnrReportBuilder setBuildInfo(@Nullable String buildInfo) {
            // After this setter runs, getBuildInfo returns "" rather than null.
            report.buildInfo = buildInfo == null ? "" : buildInfo;
            return this;
        }

        public AnrReportBuilder setBackground(boolean isBackground) {
            report.isBackground = isBackground;
            return this;
        }

        public AnrReportBuilder setPackageName(@Nullable String packageName) {
            report.packageName = packageName;
            return this;
        }

        public AnrReportBuilder setForeground(boolean isForeground) {
            report.isForeground = isForeground;
            return this;
        }

        public AnrReportBuilder setExtraLog(@Nullable String extraLog) {
            report.extraLog = extraLog;
            return this;
        }

        public AnrReportBuilder setProcessName(@NonNull String processName) {
            report.processName = processName;
            return this;
        }

        public AnrReportBuilder setUsageDuration(long usageDuration) {
            report.usageDuration = usageDuration;
            return this;
        }

        public AnrReportBuilder setDataStorageSize(@Nullable String dataStorageSize) {
            report.dataStorageSize = dataStorageSize;
            ApmLog.f("Papm.AnrInfo.Builder", "dataStorageSize:" + dataStorageSize);
            return this;
        }

        public AnrReportBuilder setMemoryInfo(@Nullable String memoryInfo) {
            report.memoryInfo = memoryInfo;
            // A header line is logged first, then each line of memoryInfo.
            ApmLog.f("Papm.AnrInfo.Builder", "memoryInfo:");
            parseLines(memoryInfo);
            return this;
        }

        public AnrReportBuilder setCpuUsage(@Nullable String cpuUsage) {
            report.cpuUsage = cpuUsage;
            // The header text reads reasonAndCpuUsage, followed by the cpuUsage lines.
            ApmLog.f("Papm.AnrInfo.Builder", "reasonAndCpuUsage:");
            parseLines(cpuUsage);
            return this;
        }

        public AnrReportBuilder setStackSummary(@Nullable String stackSummary) {
            report.stackSummary = stackSummary;
            return this;
        }

        /**
         * Returns null when setThreads was never called, or when its trace gave no complete thread
         * block.
         */
        @Nullable
        public AnrReport build() {
            if (report != null && report.threads != null && !report.threads.isEmpty()) {
                return report;
            }

            return null;
        }
    }
}
