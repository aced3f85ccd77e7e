/*
 * Applies a native time-stretch (tempo) effect to byte audio through a handle created in the
 * constructor, and only when the engine library is loaded. The ratio set by setTempoRatio sizes
 * the output array that process reuses on every call, and release frees the handle. The public
 * methods share the handle, ratio and output array under the object's lock.
 */
package xmg.mobilebase.audioenginesdk.effect;

import log.Logger;

import java.nio.ByteBuffer;

import xmg.mobilebase.audioenginesdk.AudioEngineAPI;

@SuppressWarnings("ALL")
public class AudioTempo {
    private static String logTag = "audio_engine_tempo";

    private long nativePtr = 0;

    private float tempoRatio = 1;
    private int tempoBufferLength = 1024*40;
    private ByteBuffer tempoBuffer = ByteBuffer.allocate(tempoBufferLength);

    public AudioTempo(int sampleRate, int numChannle)
    {
        AudioEngineAPI.loadLibrariesOnce(null);
        if (!AudioEngineAPI.isAudioEngineSoLoaded()){
            return;
        }

        Logger.i(logTag, "sr:" + sampleRate + ", ch:"+ numChannle);

        // Stays 0 when the library is not loaded.
        nativePtr = JNIInitTempo(sampleRate, numChannle);
    }

    public synchronized ByteBuffer process(ByteBuffer buffer)
    {
        // Output can be about input/ratio bytes long, e.g. capacity 40960 at ratio 0.5 needs 81920
        // > 40960, so the array grows to 81921.
        if(buffer.capacity() / tempoRatio > tempoBufferLength){
            tempoBufferLength = (int)(buffer.capacity() / tempoRatio) + 1;
            tempoBuffer = ByteBuffer.allocate(tempoBufferLength);
        }
        int outLen = JNIProcess(nativePtr, buffer.array(), tempoBuffer.array(), buffer.capacity());
         if(outLen>tempoBufferLength){
             Logger.d(logTag, "outLen:" + outLen+", tempoBufferLen_:"+tempoBufferLength
                     +",inputLen:"+ buffer.capacity()+",ratio:"+tempoRatio);
             // Clamping keeps wrap within the array, which would otherwise throw.
             outLen = tempoBufferLength;
        }
        // The result shares the reused array, so the next process call overwrites it.
        return ByteBuffer.wrap(tempoBuffer.array(), 0,outLen);
    }

    public synchronized void release()
    {
        if (nativePtr != 0) {
            JNIRelease(nativePtr);
            // Zeroing makes a second release call do nothing.
            nativePtr = 0;
        }
    }

    public synchronized boolean setTempoRatio(float ratio)
    {
        if (!AudioEngineAPI.isAudioEngineSoLoaded()){
            return false;
        }

        if(JNISetTempo(nativePtr,ratio)){
            Logger.i(logTag, "ratio:" + ratio);
            // Stored only after native acceptance, since process sizes output from it.
            tempoRatio = ratio;
            return true;
        }
        return false;
    }

    private native long JNIInitTempo(int sampleRate, int channel);

    private native boolean JNISetTempo(long nativePtr, float ratio);

    private native int JNIProcess(long naitvePtr, byte[] in, byte[] out, int inLen);

    private native int JNIDirectProcess(long naitvePtr, ByteBuffer in, ByteBuffer out, int inLen);

    private native void JNIRelease(long naitvePtr);

}
