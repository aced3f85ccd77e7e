/*
 * A bound Android service that exposes a Messenger, so other processes can start and stop location
 * tracking. Message 1001 reads a LocationClientOption from the bundle and hands the reply-to
 * messenger to the LocationCenter singleton, and message 1002 passes that messenger to its stop
 * call. The client gets a 1007 message when starting fails and a 1006 message when stopping
 * succeeds. Destroying the service also destroys the shared LocationCenter.
 */
package com.melvetor.bg.location;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melvetor.bg.mbasic.logger.Log;

import location.LocationCenter;
import location.LocationController;

public class LocationService extends Service {
    private final String logTag = "GPSORBIT_LocationService";

    private Messenger messenger;

    private Handler handler;
    LocationController locationController;

    public LocationService() {
        // A Handler built without a Looper uses the constructing thread's looper; the system
        // creates services on the main thread, so messages are handled there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // start locating for the client
                    case 1001:
                        Bundle bundle = msg.getData();
                        // The client must place the option in the bundle as a Serializable under
                        // "location_option".
                        LocationClientOption locationOptions = (LocationClientOption) bundle.getSerializable("location_option");
                        Messenger client = msg.replyTo;
                        startLocate(client, locationOptions);
                        break;
                    // stop locating for the client
                    case 1002:
                        // Stop passes only replyTo to LocationCenter, so the client is identified
                        // by its Messenger alone.
                        Messenger client1 = msg.replyTo;
                        stopLocate(client1);
                        break;
                }
            }
        };

        messenger = new Messenger(handler);
    }

    private void startLocate(Messenger client, LocationClientOption locationOptions) {
        boolean ret = LocationCenter.getInstance().startLocate(client, locationOptions);
        // On failure the client gets message 1007; if that send fails, the RemoteException is only
        // logged.
        if (!ret) {
            Log.warn(logTag, "start failed");

            Message message = new Message();
            message.what = 1007;
            try {
                client.send(message);
            } catch (RemoteException e) {
                Log.e(logTag, "notify client stopLocate failed", e);
            }
        }
    }

    private void stopLocate(Messenger client) {
        boolean ret = LocationCenter.getInstance().stopLocate(client);
        // The 1006 reply is sent only when LocationCenter reports that the stop succeeded;
        // otherwise the client gets no reply.
        if (ret) {
            Message message = new Message();
            message.what = 1006;
            try {
                client.send(message);
            } catch (RemoteException e) {
                Log.e(logTag, "notify client stopLocate failed", e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationController = LocationCenter.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroys the process-wide LocationCenter, not just this service's use of it.
        LocationCenter.getInstance().destroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the binder of the same Messenger, so all clients share one handler.
        return messenger.getBinder();
    }
}
