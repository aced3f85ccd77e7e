/*
 * Carries an Event across a broadcast. transfer packs the url, priority and Event into an explicit
 * Intent aimed at this receiver, and onReceive unpacks them and hands them to the dispatcher
 * singleton. The extra keys url, priority and event must match on both sides.
 */
package xmg.mobilebase.event.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import log.Logger;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.event.entity.Event;

import dispatch.EventDispatcher2;

import app.report2.ErrorReporter2;

/**
 * 事件接收，接收到事件后交由分发器分发事件
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EventTransferReceiver extends BroadcastReceiver {
    private static final String TAG = "Event.EventTransferReceiver";

    /**
     * 通过广播传输事件，接收到事件后由分发器分发
     *
     * @param context  上下文
     * @param url      URI 地址
     * @param priority 优先级
     * @param event    待传递的事件实体
     */
    public static void transfer(@NonNull Context context, @Nullable String url, int priority, @NonNull Event event) {
        Logger.warn(TAG, "transfer " + event);

        Intent intent = new Intent(context, EventTransferReceiver.class);
        intent.putExtra("url", url);
        intent.putExtra("priority", priority);
        intent.putExtra("event", event);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = intent.getStringExtra("url");
        // A missing priority extra reads as 0.
        int priority = intent.getIntExtra("priority", 0);
        Event event = intent.getParcelableExtra("event");

        Logger.warn(TAG, "onReceive " + event);

        // An empty or null url, or a missing event, is not dispatched. Instead the three values
        // are reported as strings under code 104, and a null event becomes the text null.
        if (TextUtils.isEmpty(url) || event == null) {
            Logger.debug(TAG, "invalid data url=%s, event=%s", url, event);

            Map<String, String> data = new HashMap<>();
            data.put("url", url);
            data.put("priority", "" + priority);
            data.put("event", "" + event);

            ErrorReporter2.report(104, data);

            return;
        }

        EventDispatcher2.getInstance().dispatch(url, priority, event);
    }
}
