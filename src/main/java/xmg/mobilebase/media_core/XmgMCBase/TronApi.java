/*
 * Loads the native libraries once per process and exposes a JNI-backed audio resampler. load
 * guards a volatile flag with double-checked locking on the class: a successful call loads every
 * library in a fixed order and sets the flag, while a failed or throwing call leaves it false so a
 * later call tries again. ensureLoaded and createResampler both go through load with the default
 * loader, and createResampler hands out a Resampler only after loading succeeded. Each Resampler
 * owns one native handle from init until close, and its other methods pass that handle to the
 * native side.
 */
package xmg.mobilebase.media_core.XmgMCBase;

import android.util.Log;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

import log.Logger;
import app.camera2.LibraryLoader;
import xmg.mobilebase.media_core.XmgMCCodec.TronAudioCodec;
import xmg.mobilebase.tronav.TronAVLoader;
import yuv.YuvLibrary;

public class TronApi {
    /**
     * Written only under the class lock and volatile, so the unlocked fast-path reads in load and
     * isLoaded see a finished load.
     */
    private static volatile boolean loaded = false;
    /**
     * Default loader used when a caller passes null and by ensureLoaded and createResampler; it
     * resolves names through System.loadLibrary.
     */
    private static final LibraryLoader loader = new LibraryLoader() {
        @Override
        public void loadLibrary(String libraryName) {
            System.loadLibrary(libraryName);
        }
    };

    public static boolean load(LibraryLoader libraryLoader) {
        // Fast path: once loaded, skips the lock but still calls TronAVLoader.loadFfmpeg and
        // reports true whatever that call returns.
        if (loaded) {
            TronAVLoader.loadFfmpeg();
            return true;
        }
        synchronized (TronApi.class) {
            // Checked again under the lock because another thread may have finished loading while
            // this one waited.
            if (!loaded) {
                try {
                    if (libraryLoader == null) {
                        libraryLoader = loader;
                    }
                    // The shared C++ runtime is loaded before every other library below.
                    libraryLoader.loadLibrary("c++_shared");
                    // Each failure returns false before loaded is set, leaving later libraries
                    // unloaded and letting the next call retry.
                    if (!TronAVLoader.loadFfmpeg()) {
                        Logger.info("TronApi", "tronav lib load failed");
                        return false;
                    }
                    if (!YuvLibrary.load()) {
                        Logger.info("TronApi", "yuv lib load failed");
                        return false;
                    }
                    libraryLoader.loadLibrary("audio_engine");
                    libraryLoader.loadLibrary("tronsdl");
                    libraryLoader.loadLibrary("tronkit");
                    Logger.info("TronApi", "lib load succ");
                    loaded = true;
                } catch (Throwable th) {
                    Logger.error("TronApi", Log.getStackTraceString(th));
                }
            }
            return loaded;
        }
    }

    /**
     * Reports the flag without starting a load; the synchronized read waits for a load running on
     * another thread.
     */
    public static boolean isLoaded() {
        if (loaded) {
            return true;
        }
        synchronized (TronApi.class) {
            return loaded;
        }
    }

    public static boolean ensureLoaded() {
        return load(loader);
    }

    @Nullable
    public static Resampler createResampler() {
        // The result of load is not used; the flag check below decides, so null means the
        // libraries could not be loaded.
        load(loader);
        if (!loaded) {
            return null;
        }
        return new Resampler();
    }

    private static native int _convertI420ToRGBA(byte[] src, byte[] dst, int width, int height, int stride, int outWidth, int outHeight, int rotation, boolean mirror);

    private static native int _convertNv21ToRGBA(byte[] src, byte[] dst, int width, int height, int stride, int outWidth, int outHeight, int rotation, boolean mirror);

    private static native void _convertRGBAToI420(byte[] src, byte[] dst, int width, int height, int stride);

    private static native void _copyToByteArray(ByteBuffer src, byte[] dst, int width, int height, int stride);

    private static native int _getHvccExtradata(byte[] out, byte[] vps, short vpsSize, byte[] sps, short spsSize, byte[] pps, short ppsSize);

    private static native long _init_resampler(int inChannels, int inFormat, int inSampleRate, int outChannels, int outFormat, int outSampleRate, int outHint);

    private static native void _resampler_close(long handle);

    private static native int _resampler_feed_data(long handle, byte[] data, int size);

    private static native void _resampler_flush(long handle);

    private static native int _resampler_get_converted_size(long handle);

    private static native int _resampler_receive_converted_data(long handle, byte[] out);

    /**
     * Wraps one native resampler handle; feedData, getConvertedSize and receiveData pass the
     * handle unchecked, so they rely on init having produced an open handle.
     */
    public static class Resampler {
        /**
         * Parameters of the last init call, kept so needsReinit can compare against them.
         */
        private TronAudioCodec.ChannelLayout inputLayout;
        private TronAudioCodec.SampleFormat inputFormat;
        private int inputSampleRate;
        /**
         * 0 before init and after close; isOpen also treats -1 as not open.
         */
        private long nativeHandle = 0;
        private TronAudioCodec.ChannelLayout outputLayout;
        private TronAudioCodec.SampleFormat outputFormat;
        private int outputHint;
        private int outputSampleRate;

        public int feedData(byte[] data, int size) {
            return TronApi._resampler_feed_data(this.nativeHandle, data, size);
        }

        public int getConvertedSize() {
            return TronApi._resampler_get_converted_size(this.nativeHandle);
        }

        public boolean isOpen() {
            long handle = this.nativeHandle;
            return (handle == 0 || handle == -1) ? false : true;
        }

        public long init(TronAudioCodec.ChannelLayout inLayout, TronAudioCodec.SampleFormat inFormat, int inSampleRate, TronAudioCodec.ChannelLayout outLayout, TronAudioCodec.SampleFormat outFormat, int outSampleRate, int outHint) {
            this.inputLayout = inLayout;
            this.outputLayout = outLayout;
            this.inputFormat = inFormat;
            this.outputFormat = outFormat;
            this.inputSampleRate = inSampleRate;
            this.outputSampleRate = outSampleRate;
            this.outputHint = outHint;
            // Layouts reach the native side as channel counts and formats as enum ordinals, so
            // reordering SampleFormat constants changes the values passed.
            long handle = TronApi._init_resampler(inLayout.getChannels(), inFormat.ordinal(), inSampleRate, outLayout.getChannels(), outFormat.ordinal(), outSampleRate, outHint);
            // Stored as returned, even a 0 or -1 that isOpen reports as not open.
            this.nativeHandle = handle;
            return handle;
        }

        public int receiveData(byte[] out) {
            return TronApi._resampler_receive_converted_data(this.nativeHandle, out);
        }

        public void close() {
            TronApi._resampler_close(this.nativeHandle);
            this.nativeHandle = 0L;
        }

        public boolean needsReinit(TronAudioCodec.ChannelLayout inLayout, TronAudioCodec.SampleFormat inFormat, int inSampleRate, TronAudioCodec.ChannelLayout outLayout, TronAudioCodec.SampleFormat outFormat, int outSampleRate, int outHint) {
            // True when any stored parameter differs from the requested one; layouts are compared
            // by ChannelLayout.isChannelSame and the rest by equality. For example, with all else
            // equal, a stored input rate of 44100 against a requested 48000 gives true.
            return (TronAudioCodec.ChannelLayout.isChannelSame(this.inputLayout, inLayout) && TronAudioCodec.ChannelLayout.isChannelSame(this.outputLayout, outLayout) && this.inputFormat == inFormat && this.outputFormat == outFormat && this.inputSampleRate == inSampleRate && this.outputSampleRate == outSampleRate && this.outputHint == outHint) ? false : true;
        }
    }
}
