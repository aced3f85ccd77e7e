/*
 * Converts the first audio track of a media file into raw PCM, WAV or AAC, and can also report
 * that track's format. A MediaExtractor is pointed at the path, the first audio track is selected
 * and a platform decoder for its MIME type is configured. PcmDecoder then decodes into a PCM file,
 * which the WAV or AAC encoders read afterwards. The AudioFormatInfo built from the track is
 * passed to the decoder, which updates it to the format actually written, so encoding must follow
 * decoding.
 */
package media.audio2;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import app.encode.AacEncoder;
import app.encode.AudioEncoder;
import app.media.AudioFormatInfo;
import log.Logger;

@TargetApi(16)
public class AudioConverter {

    /**
     * Query information about a music file.
     *
     * @param filePath Source audio file path
     * @return a AudioFormatInfo
     */
    public static AudioFormatInfo probeFormat(String filePath) {
        // Returns null when no track MIME starts with audio/, which includes the case where
        // setExtractorSource could not open the file, since it only logs errors.
        MediaExtractor extractor = new MediaExtractor();
        setExtractorSource(extractor, filePath);
        MediaFormat mediaFormat = selectAudioTrack(extractor);
        extractor.release();
        if (mediaFormat == null) {
            return null;
        }

        return AudioFormatInfo.fromMediaFormat(mediaFormat);
    }

    @TargetApi(16)
    private static int convertFromPath(String inputPath, String outputPath, String mimeType, long startMs, long endMs, @Nullable AudioFormatInfo dstAudioFormat) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            setExtractorSource(extractor, inputPath);
            // The finally block releases the extractor on every path, including the early returns
            // inside convertExtracted.
            return convertExtracted(extractor, outputPath, mimeType, startMs, endMs, dstAudioFormat);
        } finally {
            extractor.release();
        }
    }

    /**
     * The caller supplies an extractor whose data source is already set, and the audio track is
     * selected here. Returns 0 when no audio track exists, the MIME does not start with audio/, or
     * the decoder cannot be created or configured; otherwise it returns PcmDecoder's status. Once
     * decoding starts, decodeToPcm releases both the codec and the extractor.
     */
    public static int convertExtracted(@NonNull MediaExtractor extractor, String outputPath, String mimeType, long startMs, long endMs, @Nullable AudioFormatInfo dstAudioFormat) {
        int result;
        MediaFormat mediaFormat = selectAudioTrack(extractor);
        if (mediaFormat == null) {
            return 0;
        }
        AudioFormatInfo srcAudioFormat = AudioFormatInfo.fromMediaFormat(mediaFormat);
        if (TextUtils.isEmpty(srcAudioFormat.mime) || !srcAudioFormat.mime.startsWith("audio/")) {
            Logger.error("XmgAudioConverter", "not audio file mime error: " + srcAudioFormat.mime);
            return 0;
        }

        // The rewrite goes into both the info and the MediaFormat, because createDecoderByType
        // reads the first and configure reads the second.
        if (TextUtils.equals("audio/ffmpeg", srcAudioFormat.mime)) {
            srcAudioFormat.mime = "audio/mpeg";
            mediaFormat.setString(MediaFormat.KEY_MIME, srcAudioFormat.mime);
        }

        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(srcAudioFormat.mime);
            codec.configure(mediaFormat, null, null, 0);
        } catch (Exception e) {
            Logger.error("XmgAudioConverter", "media codec configure exception " + e);
            e.printStackTrace();
            if (codec != null) {
                codec.release();
            }
            return 0;
        }

        // The intermediate path replaces the last extension, so /sd/out.wav becomes /sd/out.pcm.
        // outputPath must contain a dot, or substring throws.
        String wavFilePath = outputPath.substring(0, outputPath.lastIndexOf(".")) + ".pcm";
        // For pcm the decoder writes straight to outputPath. Every other type decodes to the
        // intermediate file, so a type other than wav or aac leaves only that .pcm file.
        if (TextUtils.equals("pcm", mimeType)) {
            result = decodeWithConverter(extractor, codec, outputPath, srcAudioFormat, dstAudioFormat, startMs, endMs);
        } else {
            result = decodeWithConverter(extractor, codec, wavFilePath, srcAudioFormat, dstAudioFormat, startMs, endMs);
        }
        Logger.info("XmgAudioConverter", "Decode Data End");

        // The encoders read the PCM using dstAudioFormat when it is given, else srcAudioFormat as
        // updated by decodeToPcm. The intermediate file is deleted only for wav and only under
        // /data/.
        if (TextUtils.equals("wav", mimeType)) {
            AudioEncoder.createWav(wavFilePath, dstAudioFormat != null ? dstAudioFormat : srcAudioFormat).encode(outputPath);
            if (!TextUtils.isEmpty(wavFilePath) && wavFilePath.startsWith("/data/")) {
                new File(wavFilePath).delete();
            }
        } else if (TextUtils.equals("aac", mimeType)) {
            ((AacEncoder) AudioEncoder.createAac(wavFilePath, dstAudioFormat != null ? dstAudioFormat : srcAudioFormat)).encode(outputPath);
        }

        return result;
    }

    /**
     * Only the first matching track is selected, so later readSampleData calls return only its
     * samples.
     */
    private static MediaFormat selectAudioTrack(MediaExtractor extractor) {
        int trackCount = extractor.getTrackCount();

        for (int i = 0; i < trackCount; ++i) {
            MediaFormat formatTmp = extractor.getTrackFormat(i);
            if (formatTmp.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                extractor.selectTrack(i);
                return extractor.getTrackFormat(i);
            }
        }

        return null;
    }

    /**
     * An existing file is deleted first only under /data/. Elsewhere FileOutputStream truncates
     * it. Returns null on any failure, which callers must check.
     */
    public static BufferedOutputStream openOutputStream(String filePath) {
        BufferedOutputStream bufferedOutputStream = null;
        try {
            File file = new File(filePath);
            if (!TextUtils.isEmpty(filePath) && filePath.startsWith("/data/") && file.exists()) {
                file.delete();
            }

            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        } catch (Exception exception) {
            Logger.error("XmgAudioConverter", "GetBufferedOutputStreamFromFile error: " + exception);
        }

        return bufferedOutputStream;
    }

    @TargetApi(16)
    private static int decodeWithConverter(MediaExtractor extractor, @NonNull MediaCodec codec, String dstFilePath, AudioFormatInfo srcAudioFormat, @Nullable AudioFormatInfo dstAudioFormat, long startMs, long endMs) {
        PcmDecoder converter = new PcmDecoder();
        return converter.decodeToPcm(extractor, codec, dstFilePath, srcAudioFormat, dstAudioFormat, startMs, endMs);
    }

    /**
     * The path is tried first, then a file descriptor. Failures of both are only logged and never
     * thrown to the caller.
     */
    private static void setExtractorSource(MediaExtractor extractor, String filePath) {
        try {
            extractor.setDataSource(filePath);
        } catch (Exception e) {
            e.printStackTrace();
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                extractor.setDataSource(fileInputStream.getFD());
            } catch (Exception exception) {
                exception.printStackTrace();
                Logger.error("XmgAudioConverter", "decode MusicFile setDataSource error " + exception);
            }
        }
    }

    /**
     * Each value is overwritten only when the format carries its key, and the earlier value is
     * kept otherwise. Bit width is not touched here.
     */
    public static void applyFormat(AudioFormatInfo audioFormatInfo, MediaFormat mediaFormat) {
        audioFormatInfo.sampleRate = mediaFormat.containsKey("sample-rate") ? mediaFormat.getInteger("sample-rate") : audioFormatInfo.sampleRate;
        audioFormatInfo.channelCount = mediaFormat.containsKey("channel-count") ? mediaFormat.getInteger("channel-count") : audioFormatInfo.channelCount;
    }

    public static int convertAudioFile(String inputPath, String outputPath, String mimeType, long endMs, @Nullable AudioFormatInfo dstAudioFormat) {
        // Decoding always starts from the beginning of the file. An endMs of 0 means PcmDecoder
        // applies no end limit.
        return convertFromPath(inputPath, outputPath, mimeType, 0L, endMs, dstAudioFormat);
    }
}
