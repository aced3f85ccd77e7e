/*
 * Base for encoders that turn the raw audio file given at construction into an output file; the
 * static factories choose AAC or WAV.
 */
package app.encode;

import app.media.AudioFormatInfo;

public abstract class AudioEncoder {
    String filePath;

    AudioEncoder(String file) {
        this.filePath = file;
    }

    public static AudioEncoder createAac(String file, AudioFormatInfo formatInfo) {
        return new AacEncoder(file, formatInfo);
    }

    public static AudioEncoder createWav(String file, AudioFormatInfo formatInfo) {
        return new WavEncoder(file, formatInfo);
    }

    public abstract void encode(String destPath);
}
