/*
 * Packs a Message2 into an Event named "MULTI_MESSAGE_CENTER_KEY": a Bundle carries the name, the
 * JSON payload as text and the sender process, leaving out the last two when null.
 */
package app.message;

import android.app.XmgActivityThread;
import android.os.Bundle;

import xmg.mobilebase.basekit.message.Event;

class EventBuilder {
    public static Event toEvent(Message2 message) {
        Event event = new Event();
        event.setName("MULTI_MESSAGE_CENTER_KEY");
        Bundle data = new Bundle();
        data.putString("MSG_NAME", message.name);
        if (message.data != null) {
            data.putString("MSG_PAYLOAD", message.data.toString());
        }
        if (XmgActivityThread.currentProcessName() != null) {
            data.putString("MSG_PROCESS", XmgActivityThread.currentProcessName());
        }
        event.setData(data);
        return event;
    }
}
