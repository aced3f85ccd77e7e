package mixer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.encode.AudioEncoder;
import app.media.AudioFormatInfo;
import log.Logger;
import media.audio2.AudioConverter;

/**
 * Mixes audio tracks into one AAC file: each track as 16-bit PCM in the mix format (".pcm" files are
 * taken as they are, others are decoded first), sample by sample scaled by its volume and summed
 * with clipping; a shorter track counts as silence after its end.
 */
public final class AudioMixUtil {
    private static final String TAG = "AudioMixUtil";

    private AudioMixUtil() {
    }

    /**
     * @param format the PCM format of the tracks and of the result; null means 44100 Hz, stereo,
     *               16 bit
     * @return whether the AAC file was written
     */
    public static boolean mix(@NonNull List<String> audioPaths, @NonNull VolumeParams volumes,
                              @NonNull String outputPath, @Nullable AudioFormatInfo format) {
        if (format == null) {
            format = new AudioFormatInfo();
            format.sampleRate = 44100;
            format.channelCount = 2;
            format.bitWidth = 16;
        }
        List<String> pcmPaths = new ArrayList<>();
        List<String> tempPaths = new ArrayList<>();
        String mixedPcmPath = outputPath + ".mix.pcm";
        tempPaths.add(mixedPcmPath);
        try {
            for (int i = 0; i < audioPaths.size(); i++) {
                String path = audioPaths.get(i);
                if (path.endsWith(".pcm")) {
                    pcmPaths.add(path);
                } else {
                    String pcmPath = outputPath + "." + i + ".pcm";
                    tempPaths.add(pcmPath);
                    AudioConverter.convertAudioFile(path, pcmPath, "pcm", 0, format);
                    pcmPaths.add(pcmPath);
                }
            }
            mixPcm(pcmPaths, volumes, mixedPcmPath);
            AudioEncoder.createAac(mixedPcmPath, format).encode(outputPath);
            File output = new File(outputPath);
            return output.exists() && output.length() > 0;
        } catch (IOException e) {
            Logger.e(TAG, "mix failed", e);
            return false;
        } finally {
            for (String tempPath : tempPaths) {
                new File(tempPath).delete();
            }
        }
    }

    /**
     * Sums the 16-bit little-endian PCM files into one, each sample scaled by its track's volume.
     * A missing track file counts as silence.
     */
    static void mixPcm(@NonNull List<String> pcmPaths, @NonNull VolumeParams volumes, @NonNull String outputPath)
            throws IOException {
        List<InputStream> inputs = new ArrayList<>();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(outputPath))) {
            for (String path : pcmPaths) {
                File file = new File(path);
                inputs.add(file.exists() ? new BufferedInputStream(new FileInputStream(file)) : null);
            }
            byte[] sample = new byte[2];
            while (true) {
                boolean any = false;
                float sum = 0;
                for (int track = 0; track < inputs.size(); track++) {
                    InputStream in = inputs.get(track);
                    if (in == null) {
                        continue;
                    }
                    int read = in.read(sample);
                    if (read == 1) {
                        read += Math.max(0, in.read(sample, 1, 1));
                    }
                    if (read < 2) {
                        in.close();
                        inputs.set(track, null);
                        continue;
                    }
                    any = true;
                    short value = (short) ((sample[0] & 0xFF) | (sample[1] << 8));
                    sum += value * volumes.getVolume(track);
                }
                if (!any) {
                    break;
                }
                int mixed = Math.round(sum);
                mixed = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
                out.write(mixed & 0xFF);
                out.write((mixed >> 8) & 0xFF);
            }
        } finally {
            for (InputStream in : inputs) {
                if (in != null) {
                    in.close();
                }
            }
        }
    }
}
