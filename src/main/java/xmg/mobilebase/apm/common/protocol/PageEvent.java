/*
 * Gathers page-level data for one event along with the stack traces captured for it. The builder
 * fills a single PageEvent, and build turns the thread name, capture time and trace text into one
 * StackTrace entry. build returns null when no entry results, so a page event without a usable
 * stack is dropped. Total memory is read from the device when the builder is created.
 */
package xmg.mobilebase.apm.common.protocol;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.diagnostics2.DeviceInfoUtil;
import xmg.mobilebase.apm.common.ApmManager;

public class PageEvent {
    private long reportTime;
    /**
     * Starts empty in the constructor; build appends at most one entry per call.
     */
    private List<StackTrace> stacks;
    /**
     * The raw trace text is kept alongside the stacks list and is also exposed through
     * getStackTrace.
     */
    private String stackTrace;

    private String stackThreadName;

    private long stackTime;

    private String pageId;

    private String totalMemory;

    private long eventTime;

    @Nullable
    private Map<String, String> extras;

    private PageEvent() {
        // Total memory is converted to a string once, which lets getTotalMemory promise a non-null
        // value.
        totalMemory = String.valueOf(DeviceInfoUtil.getTotalMemory(ApmManager.getInstance().getApplication()));
        stacks = new ArrayList<>();
    }

    public static class PageEventBuilder {
        private PageEvent pageEvent;

        private PageEventBuilder() {
            pageEvent = new PageEvent();
        }

        public static PageEventBuilder create() {
            return new PageEventBuilder();
        }

        @Nullable
        public PageEvent build() {
            StackTrace stackTrace = null;
            // Both the thread name and the trace must be non-empty, and TextUtils.isEmpty treats
            // null as empty. For example, a trace set with no thread name yields no entry, stacks
            // stays empty, and build returns null.
            if (!TextUtils.isEmpty(pageEvent.stackThreadName)
                    && !TextUtils.isEmpty(pageEvent.stackTrace)) {
                stackTrace = StackTrace.create(pageEvent.stackThreadName, pageEvent.stackTime, pageEvent.stackTrace);
            }
            if (stackTrace != null) {
                pageEvent.stacks.add(stackTrace);
            }

            // Callers must handle null: an event with no stack entries is not returned.
            if (pageEvent.stacks.isEmpty()) {
                return null;
            }
            return pageEvent;
        }

        public PageEventBuilder setReportTime(long reportTime) {
            pageEvent.reportTime = reportTime;
            return this;
        }

        public PageEventBuilder setExtras(@Nullable Map<String, String> extras) {
            pageEvent.extras = extras;
            return this;
        }

        public PageEventBuilder setStackTrace(String stackTrace) {
            pageEvent.stackTrace = stackTrace;
            return this;
        }

        public PageEventBuilder setEventTime(long eventTime) {
            pageEvent.eventTime = eventTime;
            return this;
        }

        public PageEventBuilder setStackTime(long stackTime) {
            pageEvent.stackTime = stackTime;
            return this;
        }

        public PageEventBuilder setStackThreadName(@NonNull String stackThreadName) {
            pageEvent.stackThreadName = stackThreadName;
            return this;
        }

        public PageEventBuilder setPageId(@NonNull String pageId) {
            pageEvent.pageId = pageId;
            return this;
        }

    }

    public long getReportTime() {
        return reportTime;
    }

    @Nullable
    public Map<String, String> getExtras() {
        return extras;
    }

    @NonNull
    public String getTotalMemory() {
        return totalMemory;
    }

    @NonNull
    public List<StackTrace> getStacks() {
        return stacks;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public long getEventTime() {
        return eventTime;
    }

    /**
     * Non-null only when setPageId was called before build; otherwise pageId is still null.
     */
    @NonNull
    public String getPageId() {

        return pageId;
    }
}
