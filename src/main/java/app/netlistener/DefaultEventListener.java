package app.netlistener;

import androidx.annotation.NonNull;

import java.io.IOException;

import log.Logger;
import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Event listener of the shared OkHttp client in normal use: only failed calls are logged.
 */
public class DefaultEventListener extends EventListener {

    @Override
    public void callFailed(@NonNull Call call, @NonNull IOException ioe) {
        Logger.w("DefaultEventListener", "call failed: %s %s", call.request().url(), ioe);
    }
}
