/*
 * Callers of dispatch return at once, and dispatchInternal does the work on the event thread pool.
 * It rejects an empty URL or a deprecated one, builds the field map and saves it to the store
 * through EventManager. Only an immediate event triggers sendBatch at once. sendBatch reads the
 * stored events back, drops any that don't parse, signs the JSON array body and sends it through
 * the event3 dispatcher. Its callback deletes exactly the log ids that went into that body, and
 * only on success.
 */
package dispatch;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.event2.EventManager;
import app.threads.ThreadPools;

import event.report.EventReport;
import event.report.ReportEvent;
import event3.RequestParams;

import eventerror.EventErrorDelegate;

import log.Logger;

import xmg.mobilebase.event.annotation.PriorityDef;
import xmg.mobilebase.event.config.EventConfigManager;
import xmg.mobilebase.event.config.EventDomainConfig;
import xmg.mobilebase.event.delegate.EventDelegateImpl;
import xmg.mobilebase.event.entity.Event;

/**
 * Dispatches tracking events in the main process: each event gets the common fields, is kept in
 * the event store under its URL, and the stored events of that URL go out in a batch (at once for
 * an immediate event); a sent batch is deleted from the store, a failed one stays for the next.
 */
public class EventDispatcher2 {
    private static final String TAG = "Event.EventDispatcher";
    private static final EventDispatcher2 INSTANCE = new EventDispatcher2();

    public static EventDispatcher2 getInstance() {
        return INSTANCE;
    }

    public void dispatch(@Nullable String url, @PriorityDef int priority, @NonNull Event event) {
        // Storing and sending run on the event thread pool, so neither touches the caller's
        // thread.
        ThreadPools.getEventThreadPool().post("Event.dispatch", () -> dispatchInternal(url, priority, event));
    }

    void dispatchInternal(@Nullable String url, @PriorityDef int priority, @NonNull Event event) {
        // A null or empty URL gives nowhere to store or send the event, so error 104 goes to the
        // error delegate (if one is set) with the event's string form, and the event is dropped.
        if (TextUtils.isEmpty(url)) {
            Map<String, String> data = new HashMap<>();
            data.put("event", "" + event);
            EventErrorDelegate errorDelegate = EventConfigManager.getInstance().getErrorDelegate();
            if (errorDelegate != null) {
                errorDelegate.onReceiveError(104, data);
            }
            return;
        }
        EventDomainConfig domainConfig = EventConfigManager.getInstance().getDomainConfig(url);
        // A missing domain config lets the event through; only a config flagged deprecated drops
        // it.
        if (domainConfig != null && domainConfig.isDeprecated()) {
            Logger.info(TAG, "url deprecated, drop event " + event);
            return;
        }
        EventDelegateImpl delegate = EventConfigManager.getInstance().getDelegate();
        Map<String, String> fields = new HashMap<>();
        if (delegate != null) {
            Map<String, String> common = delegate.getCommonParamsWithEvent(url, event);
            if (common != null) {
                fields.putAll(common);
            }
        }
        // Event data is put after the common params, so on a key both share the event's own value
        // wins.
        if (event.getEventData() != null) {
            fields.putAll(event.getEventData());
        }
        String logId = fields.get("log_id");
        // log_id is the store's key and the id deleted after a send, so a missing or empty one is
        // filled with a random UUID.
        if (TextUtils.isEmpty(logId)) {
            logId = UUID.randomUUID().toString();
            fields.put("log_id", logId);
        }
        // The record is stamped with the current time and importance 0.
        EventManager.saveEvent(new EventReport(logId, url, priority, new JSONObject(fields).toString(),
                System.currentTimeMillis(), 0));
        // Other priorities are only saved here and go out when something else calls sendBatch for
        // their URL and priority.
        if (priority == PriorityDef.IMMEDIATE) {
            sendBatch(url, priority, event.isSecure());
        }
    }

    /**
     * Sends up to one batch of the stored events of the URL and priority.
     */
    void sendBatch(@NonNull String url, @PriorityDef int priority, boolean secure) {
        int batchSize = EventConfigManager.getInstance().getGeneralConfig().getBatchSize();
        // Reads from offset 0 at most batchSize events of this URL and priority; nothing stored
        // means nothing to send.
        List<? extends ReportEvent> events = EventManager.queryEvents(url, priority, 0, batchSize);
        if (events == null || events.isEmpty()) {
            return;
        }
        JSONArray array = new JSONArray();
        List<String> logIds = new ArrayList<>();
        for (ReportEvent e : events) {
            try {
                // A stored string that isn't valid JSON is removed from the store, so it can't
                // stay at the head of every later batch, and its id stays out of logIds.
                array.put(new JSONObject(e.getEventString()));
                logIds.add(e.getLogId());
            } catch (Exception ex) {
                Logger.error(TAG, "bad stored event " + e.getLogId());
                EventManager.removeEvent(e);
            }
        }
        // If every event in the batch failed to parse, no request is made.
        if (logIds.isEmpty()) {
            return;
        }
        String body = array.toString();
        EventDelegateImpl delegate = EventConfigManager.getInstance().getDelegate();
        // The delegate signs the exact body string being sent; with no delegate, or a null result,
        // an empty header map is used.
        Map<String, String> headers = delegate != null ? delegate.getSignatureWithEvent(body, null, url) : null;
        RequestParams params = new RequestParams(url, body, headers != null ? headers : new HashMap<>(), secure);
        event3.EventDispatcher2.dispatch(params, response -> {
            Logger.info(TAG, "send " + logIds.size() + " events to " + url + ": " + response);
            if (response.isSuccess()) {
                // A failed response deletes nothing, so those events are read again by the next
                // batch.
                EventManager.deleteEvents(logIds);
            }
        });
    }
}
