/*
 * Callback for AlmightyEvent delivery, called on a worker thread with a non-null event.
 */
package app.event3;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import xmg.mobilebase.almighty.eventbus.event.AlmightyEvent;

public interface AlmightyEventListener {
    @WorkerThread
    void onEvent(@NonNull AlmightyEvent event);
}
