package com.melvetor.bg.helper.push;

import androidx.annotation.NonNull;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import xmg.mobilebase.basiccomponent.titan.Titan;
import xmg.mobilebase.basiccomponent.titan.push.ITitanPushHandler;
import xmg.mobilebase.basiccomponent.titan.push.TitanPushMessage;

/**
 * Receives the app's long-link pushes and hands each to the added handlers (the Flutter push
 * plugin). A push that no handler takes, e.g. before Flutter is up, is kept until pollMessages.
 */
public class TitanPushDispatcher implements ITitanPushHandler {
    private static final String TAG = "TitanPushDispatcher";

    /**
     * Biz type of the app's own pushes (account, permission and task messages).
     */
    public static final int TMS_PUSH_BIZ_TYPE = 100020004;

    /**
     * Oldest kept pushes are dropped beyond this many.
     */
    private static final int MAX_PENDING = 100;

    private static volatile TitanPushDispatcher instance;

    private final CopyOnWriteArrayList<ITitanPushHandler> handlers = new CopyOnWriteArrayList<>();
    private final LinkedList<TitanPushMessage> pending = new LinkedList<>();

    public static TitanPushDispatcher getInstance() {
        if (instance == null) {
            synchronized (TitanPushDispatcher.class) {
                if (instance == null) {
                    instance = new TitanPushDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Registers with the long link for the app's push biz type.
     */
    public void registerHandlers() {
        Titan.registerTitanPushHandler(TMS_PUSH_BIZ_TYPE, this);
    }

    public void addHandler(ITitanPushHandler handler) {
        if (handler != null) {
            handlers.addIfAbsent(handler);
        }
    }

    public void removeHandler(ITitanPushHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public boolean handleMessage(TitanPushMessage message) {
        return notifyHandlers(message);
    }

    /**
     * True when a handler took the message; otherwise it is kept for pollMessages.
     */
    public boolean notifyHandlers(@NonNull TitanPushMessage message) {
        Log.info(TAG, "notifyHandlers %s", message);
        for (ITitanPushHandler handler : handlers) {
            try {
                if (handler.handleMessage(message)) {
                    return true;
                }
            } catch (Throwable e) {
                Log.errorWithThrowable(TAG, "handler failed", e);
            }
        }
        synchronized (pending) {
            pending.add(message);
            while (pending.size() > MAX_PENDING) {
                pending.removeFirst();
            }
        }
        return false;
    }

    /**
     * The kept pushes, oldest first; clear empties the store.
     */
    public List<TitanPushMessage> pollMessages(boolean clear) {
        synchronized (pending) {
            List<TitanPushMessage> messages = new ArrayList<>(pending);
            if (clear) {
                pending.clear();
            }
            return messages;
        }
    }
}
