/*
 * Runs one location request at a time against LocationService. The client binds to the service,
 * sends it a start message carrying the serialized options, and receives replies through its own
 * Messenger. A handler on the caller's or the main looper turns those replies into callback calls.
 * The int state moves from stopped (1) to running (3) on start(), to stopping (2) on stop(), and
 * back to stopped (1) on the service's stopped reply or on failure. The first location delivered
 * while running stops the client again, so each start() yields at most one location to the
 * callbacks.
 */
package com.melvetor.bg.location;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.ArrayList;

public class LocationClient {
    /**
     * Set when the service connects and cleared by unbindServer; null means no bound service, and
     * sends are then skipped with a log line.
     */
    private Messenger serverMessenger;
    /**
     * Created once in the constructor and sent as replyTo, so every service reply lands in
     * IncomingHandler.
     */
    private Messenger clientMessenger;
    private Context context;
    private LocationClientOption locationOption = new LocationClientOption();
    // 1: stopped, 2: stopping, 3: running
    private volatile int state = 1;
    private ServiceConnection serviceConnection;
    /**
     * addCallback is synchronized, and dispatch iterates a copy of this list taken under that lock.
     */
    private ArrayList<LocationCallback> callbackList = new ArrayList<LocationCallback>();

    private synchronized ArrayList<LocationCallback> copyCallbacks() {
        return new ArrayList<LocationCallback>(callbackList);
    }

    /**
     * Static, so it holds the client only through its field; messages without a known what are
     * ignored.
     */
    private static class IncomingHandler extends Handler {
        LocationClient client;

        public IncomingHandler(LocationClient client) {
            super();
            this.client = client;
        }

        private IncomingHandler(Looper looper, LocationClient client) {
            super(looper);
            this.client = client;
        }

        public void handleMessage(Message message) {
            switch (message.what) {
            case 1005: // location result
                Bundle bundle = message.getData();
                // The class loader must be set before getParcelable, or the Location parcelable in
                // the bundle cannot be unmarshalled.
                bundle.setClassLoader(Location.class.getClassLoader());
                Location loc = bundle.getParcelable("location_key");
                client.dispatchLocation(loc);
                break;
            case 1006: // stopped
                client.onStopped();
                break;
            case 1007: // location failed
                client.onLocationFailed();
                break;
            default:
                break;
            }
        }
    }

    private static class LocationServiceConnection implements ServiceConnection {
        private LocationClient client;

        LocationServiceConnection(LocationClient client) {
            this.client = client;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.info("GPSORBIT_LocationClient", "onServiceConnected, hashCode = %s,client hashCode = %s", hashCode(), (client != null ? client.hashCode() : "null"));
            // The start message is sent here, not in start(), because the server Messenger exists
            // only after binding completes.
            client.serverMessenger = new Messenger(service);
            client.sendStartMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }

    public LocationClient(Context ctx) {
        context = ctx;

        // A thread without a Looper cannot host a Handler, so such a client gets its replies on
        // the main thread; otherwise they arrive on the constructing thread's looper.
        if (Looper.myLooper() == null) {
            clientMessenger = new Messenger(new IncomingHandler(Looper.getMainLooper(), this));
        } else {
            clientMessenger = new Messenger(new IncomingHandler(this));
        }
    }

    /**
     * Callbacks see the location only while the client is running; later results that arrive after
     * a stop are dropped.
     */
    private void dispatchLocation(Location location) {
        if (state == 3) {
            Log.info("GPSORBIT_LocationClient", "callback location , hashCode = %s, location = %s", hashCode(), location != null ? location.toFormatString() : "null");
            for (LocationCallback callback : copyCallbacks()) {
                callback.onLocation(location);
            }
        }
        // State is checked again because a callback may already have called stop(); otherwise this
        // call sends the stop message and unbinds.
        if (state == 3) {
            Log.info("GPSORBIT_LocationClient", "onLocation stop location , hashCode = %s", hashCode());
            stop();
        }
    }

    /**
     * Failure marks the client stopped, unbinds without sending stop, and passes null to every
     * callback.
     */
    private void onLocationFailed() {
        state = 1;
        unbindServer();
        for (LocationCallback callback : copyCallbacks()) {
            callback.onLocation(null);
        }
    }

    private void onStopped() {
        Log.info("GPSORBIT_LocationClient", "onStop hashCode = %s", hashCode());
        // Only a pending stop is completed, so a start() issued after stop() but before this reply
        // keeps the client running.
        if (state == 2) {
            state = 1;
        }
    }

    private void sendStartMessage() {
        Message message = Message.obtain();
        message.what = 1001; // start
        Bundle bundle = message.getData();
        // The option is serialized when this message is built, so setOption affects only later
        // start messages.
        bundle.putSerializable("location_option", locationOption);
        message.setData(bundle);
        message.replyTo = clientMessenger;

        try {
            if (serverMessenger != null) {
                serverMessenger.send(message);
            } else {
                Log.info("GPSORBIT_LocationClient", "startLocate mServerMessenger is null");
            }
        } catch (RemoteException e) {
            Log.errorWithThrowable("GPSORBIT_LocationClient", "start locate remote service failed", e);
        }
    }

    /**
     * Clearing both fields makes the next start() bind afresh instead of reusing a dead Messenger.
     */
    private void unbindServer() {
        Log.info("GPSORBIT_LocationClient", "unBindService hashCode = %s, mServiceConnection = %s,", hashCode(), serviceConnection);
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serverMessenger = null;
        serviceConnection = null;
    }

    /**
     * A callback that is already registered, by equals, is not added twice.
     */
    public synchronized void addCallback(LocationCallback callback) {
        if (callbackList.contains(callback))
            return;

        callbackList.add(callback);
    }

    public void start() {
        Log.info("GPSORBIT_LocationClient", "start location , hashCode = %s,mServerMessenger = %s",
                hashCode(), serverMessenger);
        // The state becomes running before binding so that a second start() during the bind does
        // not bind again. It sends nothing while serverMessenger is still null, since
        // onServiceConnected will send the start.
        if (state != 3) {
            state = 3;
            if (serverMessenger == null) {
                serviceConnection = new LocationServiceConnection(this);
                Intent intent = new Intent(context, LocationService.class);
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else
                sendStartMessage();
        } else {
            if (serverMessenger != null) {
                sendStartMessage();
            }
        }
    }


    public void stop() {
        Log.info("GPSORBIT_LocationClient", "stop location, hashCode = %s", hashCode());
        // Does nothing unless the client is running, so repeated calls are harmless. The state
        // stays at stopping until the service replies with a stopped message.
        if (state == 3) {
            Message message = Message.obtain();
            message.what = 1002; // stop
            message.replyTo = clientMessenger;

            try {
                if (serverMessenger != null) {
                    serverMessenger.send(message);
                } else {

                    Log.info("GPSORBIT_LocationClient", "stop mServerMessenger is null");
                }
            } catch (RemoteException e) {
                Log.errorWithThrowable("GPSORBIT_LocationClient", "stop location service failed", e);
            }

            state = 2;
            unbindServer();
        }
    }

    public boolean isRunning() {
        return state == 3;
    }

    /**
     * Replaces the option object used by the next start message; a request already sent keeps its
     * old options.
     */
    public void setOption(LocationClientOption option) {
        locationOption = option;
    }
}
