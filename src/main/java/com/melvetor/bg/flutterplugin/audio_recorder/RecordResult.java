/*
 * Holds the outcome of one WAV recording, the elapsed milliseconds and the file path, as returned
 * by WavRecorder.stop.
 */
package com.melvetor.bg.flutterplugin.audio_recorder;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class RecordResult implements Serializable {
    long duration;
    String path;

    @Override
    public String toString() {
        return "RecordResult{" +
            "path='" + path + '\'' +
            ", duration=" + duration +
            '}';
    }

}
