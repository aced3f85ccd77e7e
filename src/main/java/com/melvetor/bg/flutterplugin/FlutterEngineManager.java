/*
 * Tracks attached Flutter engines by hash in attach order and treats the last attached engine as
 * current; plugins use it to pick the engine to talk to or to check whether their own engine is
 * current.
 */
package com.melvetor.bg.flutterplugin;

import com.melvetor.bg.mbasic.logger.Log;

import java.util.ArrayList;

/**
 * Flutter引擎管理
 */
public class FlutterEngineManager  {
    private static volatile FlutterEngineManager instance;
    // enging group
    public ArrayList<Long> engineHashes = new ArrayList<>();

    private FlutterEngineManager(){}

    public static FlutterEngineManager getInstance() {
        if (instance == null) {
            synchronized (FlutterEngineManager.class) {
                if (instance == null) {
                    instance = new FlutterEngineManager();
                }
            }
        }
        return instance;
    }

    public void attachEngine(long engineHash) {
        // A long argument resolves to remove(Object), not remove(int), so this removes by value.
        // Re-attaching moves the hash to the end, e.g. [A, B] with attachEngine(A) becomes [B, A]
        // and A is current.
        this.engineHashes.remove(engineHash);
        this.engineHashes.add(engineHash);
        Log.info("FlutterEngineManager", "attachEngine " + engineHash + ",hash list:" + engineHashes);
    }

    public void detachEngine(long engineHash) {
        this.engineHashes.remove(engineHash);
        Log.info("FlutterEngineManager", "detachEngine " + engineHash + ",hash list:" + engineHashes);
    }

    public long getCurEngineHash() {
        long curEngineHash;
        if (engineHashes.size() > 0) {
            Long hash = engineHashes.get(engineHashes.size() - 1);
            curEngineHash = hash != null ? hash : -1;
        } else {
            curEngineHash = -1;
        }
        Log.debug("FlutterEngineManager", "getCurEngineHash curEngineHash:" + curEngineHash);
        return curEngineHash;
    }

    public boolean isCurEngine(long engineHash) {
        long curEngineHash;
        if (engineHashes.size() > 0) {
            Long hash = engineHashes.get(engineHashes.size() - 1);
            curEngineHash = hash != null ? hash : -1;
        } else {
            curEngineHash = -1;
        }
        Log.debug("FlutterEngineManager", "isCurEngineHash curEngineHash:" + curEngineHash + ",pluginEngineHash:" + engineHash);
        // With an empty list the current hash is -1, and the extra check keeps a -1 argument from
        // matching it.
        return curEngineHash != -1 && curEngineHash == engineHash;
    }

}
