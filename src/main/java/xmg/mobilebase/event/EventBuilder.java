package xmg.mobilebase.event;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

import app.process2.ProcessHelper;

import dispatch.EventDispatcher2;

import log.Logger;

import xmg.mobilebase.event.annotation.PriorityDef;
import xmg.mobilebase.event.config.EventConfigManager;
import xmg.mobilebase.event.delegate.EventDelegateImpl;
import xmg.mobilebase.event.entity.Event;
import xmg.mobilebase.event.receiver.EventTransferReceiver;

/**
 * Builds one tracking event from its fields and hands it to the dispatcher; from another process
 * it travels to the main process by broadcast (EventTransferReceiver).
 */
public class EventBuilder {
    private static final String TAG = "Event.EventBuilder";

    private final Map<String, String> header = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private boolean immediate;
    private boolean secure;

    @NonNull
    public static EventBuilder create() {
        return new EventBuilder();
    }

    @NonNull
    public EventBuilder setHeader(@Nullable Map<String, String> header) {
        if (header != null) {
            this.header.putAll(header);
        }
        return this;
    }

    @NonNull
    public EventBuilder setImmediate(boolean immediate) {
        this.immediate = immediate;
        return this;
    }

    @NonNull
    public EventBuilder setSecure(boolean secure) {
        this.secure = secure;
        return this;
    }

    public void send() {
        Event event = new Event(new HashMap<>(header), secure, true, new HashMap<>(extras));
        EventDelegateImpl delegate = EventConfigManager.getInstance().getDelegate();
        if (delegate == null) {
            Logger.warn(TAG, "no event delegate, drop " + event);
            return;
        }
        String url = delegate.getUrlWithEvent(event);
        // The delegate names the event host and path (a domain without scheme); events go over https.
        if (url != null && !url.isEmpty() && !url.contains("://")) {
            url = "https://" + url;
        }
        int priority = immediate ? PriorityDef.IMMEDIATE : PriorityDef.NORMAL;
        Context context = EventConfig.getInstance().application;
        if (ProcessHelper.isMainProcess() || context == null) {
            EventDispatcher2.getInstance().dispatch(url, priority, event);
        } else {
            EventTransferReceiver.transfer(context, url, priority, event);
        }
    }
}
