/*
 * Declares the native interface of a media preloader. It covers cache directory and cache state,
 * prefetching, pre-connecting to hosts and pre-resolving DNS, categorized options, stream
 * selection, per-URL preload start, stop and state queries, tagged preload lists and cache
 * clearing. Every method is private and native, so all behaviour lives in the native library, and
 * the only Java state is the volatile initialized flag.
 */
package com.media.tronplayer.preload;

import preload.PreloadState;

public class TronPreloader {
    private volatile boolean initialized = false;

    private native void native_setup(Object owner);

    private native void _updateAppState(int appState);

    private native void _updateCacheState(String key, int state, int value);

    private native int _setCacheDir(String cacheDir);

    private native int _prefetch(String url, int size);

    private native int _preConnect(String host, int port);

    private native int _preConnectAll(String hosts, String ips, String options);

    private native int _preParseLocalDNS(String host);

    private native void _updateCacheWhenNetChange();

    /**
     * Options are written by category, name and value through three typed setters, while
     * _flushOption takes just the category.
     */
    private native void _setOptionStr(int category, String name, String value);

    private native void _setOptionLong(int category, String name, long value);

    private native void _setOptionFloat(int category, String name, float value);

    private native void _flushOption(int category);

    private native String _getCachedPath(String url);

    private native int _pickBestMatchStream(Object streams, int netType, int clarity, Object context);

    private native void _startPreloadVideo(String url);

    private native void _stopPreloadVideo(String url);

    private native PreloadState _getPreloadState(String url);

    private native void _clearPreloadList(String tag);

    private native void _addPreloadList(Object list, String tag);

    private native void _clearNoNeedCache();

    private native void _changePreloadList(Object oldList, Object newList, String tag);

    private native void _clearAllCache();

    private native void _closeKeepAlive();

    private native int _onLabelInfoUpdated(String label, String key, String value, String extra);

    private native void _setEnablePreloadCallback(boolean enable);

    private native boolean _isUsedByPreloader(String url);

    /**
     * This static setup takes no owner, unlike the instance native_setup, which receives an owner
     * object.
     */
    private static native int _native_setup();
}
