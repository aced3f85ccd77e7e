/*
 * Writes the audio for one time window of a source, set by the start offset and duration in
 * AudioMakeParams, into an AudioSink. decodeSegment picks the route: with no secondary track and
 * no volume change, compressed samples of the first audio track are copied straight to the sink;
 * otherwise mixAudio converts the primary audio to PCM, mixes it with the secondary file at their
 * volumes into a temporary AAC file, and copies that file's samples the same way through
 * extractAudio. audioFormat and mixParams are instance fields overwritten by each mixAudio call.
 */
package media.audio;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.media.AudioFormatInfo;
import media.audio2.AudioConverter;
import mixer.AudioMixUtil;
import mixer.VolumeParams;
import log.Logger;
import mux.AudioSink;
import xmg.mobilebase.av_converter.controller.TempFileHelper;

public class AudioMaker  {
    private final int bufferSize = 64 * 1024;
    private VolumeParams mixParams;
    private Context context;

    public AudioMaker(Context context) {
        this.context = context;
    }

    /**
     * Only non-empty paths under /data/ are removed; other paths are left alone, and an exception
     * while deleting is logged, not rethrown.
     */
    private void deleteFile(String path) {
        if(TextUtils.isEmpty(path)) {
            return;
        }
        if(!path.startsWith("/data/")) {
            return;
        }

        try {
            File file = new File(path);
            if(file.exists()){
                file.delete();
            }
        }
        catch(Exception e) {
            Logger.d("XmgAudioMaker", "deleteFile " + e);
            e.printStackTrace();
        }
    }

    private AudioFormatInfo audioFormat;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void extractAudio(String filePath, MediaCodec.BufferInfo bufferInfo, AudioMakeParams param, AudioSink sink) throws InterruptedException {
        MediaExtractor xmAudioExtractor = new MediaExtractor();

        try {
            xmAudioExtractor.setDataSource(filePath);
        }
        catch(Exception e) {
            e.printStackTrace();
            // If opening by path throws, the file is opened again through a file descriptor; if
            // that also fails, the error is only logged and decoding is still attempted.
            try (FileInputStream fileInputStream = new FileInputStream(filePath)) {
                xmAudioExtractor.setDataSource(fileInputStream.getFD());
            }
            catch(Exception e2) {
                e2.printStackTrace();
                Logger.d("XmgAudioMaker", "decode MusicFile setDataSource error " + e2);
            }
        }

        // Releasing in finally frees the extractor even when decoding throws or is interrupted.
        try {
            decodeSamples(xmAudioExtractor, bufferInfo, param.startTimeUs, param.durationUs, sink);
        } finally {
            xmAudioExtractor.release();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private int findAudioTrack(MediaExtractor mediaExtractor) {
        int nbTracks = mediaExtractor.getTrackCount();
        int idx;
        MediaFormat format;

        // Returns the index of the first track whose MIME type starts with audio/, or a negative
        // value when there is none; callers treat any negative index as no audio.
        for(idx = 0; idx < nbTracks; ++idx) {
            format = mediaExtractor.getTrackFormat(idx);
            if(format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                return idx;
            }
        }

        return -5;
    }

    /**
     * 解码视频中的音频
     */
    public void decodeSegment(MediaExtractor mediaExtractor, MediaCodec.BufferInfo bufferInfo, @NonNull AudioMakeParams param, AudioSink sink) throws InterruptedException {
        // The direct copy keeps the source's compressed samples as they are; a secondary track or
        // a volume change needs the PCM mix that only mixAudio performs.
        if (!param.hasSecondaryTrack() && !param.isVolumeAdjusted()) {
            decodeSamples(mediaExtractor, bufferInfo, param.startTimeUs, param.durationUs, sink);
        } else {
            mixAudio(mediaExtractor, bufferInfo, param, sink);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void decodeSamples(MediaExtractor mediaExtractor, MediaCodec.BufferInfo bufferInfo, long startTimeUs, long durationUs, AudioSink sink) throws InterruptedException {
        int trackIndex = findAudioTrack(mediaExtractor);

        if (trackIndex < 0) {
            sink.onNoAudio();
            Logger.i("XmgAudioMaker", "not find track index");
            return;
        }

        mediaExtractor.selectTrack(trackIndex);

        MediaFormat musicFormat = mediaExtractor.getTrackFormat(trackIndex);

        int isAdtsAAC = 0;
        if(musicFormat.containsKey("is-adts")) {
            isAdtsAAC = musicFormat.getInteger("is-adts");
        }

        int audioTrackIdx = sink.addTrack(musicFormat, true);

        // The read buffer takes the track's max-input-size when present so the largest sample
        // fits, else 64 KiB.
        int reqSize = 65536;
        if(musicFormat.containsKey("max-input-size")) {
            reqSize = musicFormat.getInteger("max-input-size");
        }

        ByteBuffer readBuffer = ByteBuffer.allocateDirect(reqSize);
        boolean decodeCompleted = false;
        // The sample time before seeking is the base from which startTimeUs and durationUs are
        // measured.
        long normalizedStartTime = mediaExtractor.getSampleTime();

        long seekTime = normalizedStartTime + startTimeUs;
        long inputDuration = 0L;
        try {
            // The seek target is clamped to the track duration when it is known. SEEK_TO_PREVIOUS_SYNC
            // can land before the start, so the first samples written may come slightly early.
            long seekPosition = seekTime;
            if (musicFormat.containsKey(MediaFormat.KEY_DURATION)) {
                inputDuration = musicFormat.getLong(MediaFormat.KEY_DURATION);
                seekPosition = Math.min(seekTime, inputDuration);
            }
            mediaExtractor.seekTo(seekPosition, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        } catch (Exception e) {
            Logger.d("XmgAudioMaker", "MediaExtractor seek exception! start = " + seekTime + ", duration = " + inputDuration);
        }

        while (!decodeCompleted && !sink.isCancelled()) {
            boolean exitDecodeLoop = false;

            // Process audio track samples
            int sampleTrackIndex = mediaExtractor.getSampleTrackIndex();

            if (sampleTrackIndex == trackIndex) {
                bufferInfo.size = mediaExtractor.readSampleData(readBuffer, 0);
                // Offset from the requested start: with base 0, startTimeUs 2,000,000 and
                // durationUs 5,000,000, a sample at 6,900,000 gives 4,900,000 and is written,
                // while one at 7,000,000 gives 5,000,000 and ends the loop.
                long sampleTimeUs = mediaExtractor.getSampleTime() - normalizedStartTime - startTimeUs;

                if (bufferInfo.size < 0 || sampleTimeUs >= durationUs) {
                    bufferInfo.size = 0;
                    exitDecodeLoop = true;
                } else {
                    // Prepare buffer for passing
                    bufferInfo.presentationTimeUs = mediaExtractor.getSampleTime();
                    bufferInfo.offset = 0;
                    bufferInfo.flags = mediaExtractor.getSampleFlags();

                    // Start sink if needed
                    if (!sink.isStarted()) {
                        // Starting lazily at the first sample to write means a window with no
                        // samples leaves the sink unstarted.
                        sink.start();
                    }

                    // For ADTS AAC, the 7-byte header at the front of each sample is dropped by
                    // moving the offset past it and shortening the size.
                    if (isAdtsAAC == 1) {
                        bufferInfo.set(7, bufferInfo.size - 7, bufferInfo.presentationTimeUs, bufferInfo.flags);
                    }

                    // Pass sample data to sink
                    sink.writeSampleData(audioTrackIdx, readBuffer, bufferInfo);
                    mediaExtractor.advance();
                }
            } else if (sampleTrackIndex == -1) {
                // A track index of -1 means the extractor has no more samples.
                exitDecodeLoop = true;
            }

            if (exitDecodeLoop) {
                decodeCompleted = true;
            }
        }

        mediaExtractor.unselectTrack(trackIndex);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void mixAudio(MediaExtractor mediaExtractor, MediaCodec.BufferInfo bufferInfo, AudioMakeParams param, AudioSink sink) throws InterruptedException  {
        // With both volumes at zero nothing would be heard, so the sink is told there is no audio
        // and no temporary files are made.
        if(param.volume == 0 && param.secondaryVolume == 0) {
            sink.onNoAudio();
            return;
        }

        long startTime = System.currentTimeMillis();
        List<Float> volumeList = new ArrayList<>();
        List<String> audioPathList = new ArrayList<String>();

        String demuxPath = TempFileHelper.getTempPath(context, "_demux.pcm");
        audioFormat = null;
        int trackIndex = findAudioTrack(mediaExtractor);
        // The primary audio joins the mix only when the source has an audio track and a positive
        // volume; the extractor is used only for that track's format and is released here, and the
        // PCM is produced from param.primaryPath.
        if(trackIndex >= 0 && param.volume > 0){
            mediaExtractor.selectTrack(trackIndex);
            audioFormat = AudioFormatInfo.fromMediaFormat(mediaExtractor.getTrackFormat(trackIndex));
            audioFormat.resetToDefaults();
            mediaExtractor.release();

            AudioConverter.convertAudioFile(param.primaryPath, demuxPath, "pcm", 0, audioFormat);
            audioPathList.add(demuxPath);
            volumeList.add(param.volume);
        }

        // The secondary file joins only when present with a positive volume; both lists grow
        // together, so volume i belongs to path i.
        if(!param.hasSecondaryTrack() || param.secondaryVolume <= 0) {
        } else {
            audioPathList.add(param.filePath);
            volumeList.add(param.secondaryVolume);
        }

        if(audioPathList.size() == 0) {
            sink.onNoAudio();
            return;
        }

        String mixPath = TempFileHelper.getTempPath(context, "_mix.aac");

        mixParams = VolumeParams.create(volumeList);
        // The output format comes from the source's audio track when one was read, otherwise from
        // probing param.sourceUrl, and may stay null if probing returns null.
        if(null != audioFormat) {
            Logger.i("XmgAudioMaker", "VideoAudioFormat is " + audioFormat);
            audioFormat.resetToDefaults();
        }
        else {
            audioFormat = AudioConverter.probeFormat(param.sourceUrl);
            if(null != audioFormat) {
                audioFormat.resetToDefaults();
            }
        }

        try {
            AudioMixUtil.mix(audioPathList, mixParams, mixPath, audioFormat);

            // The mixed AAC file is copied to the sink with the same start offset and duration as
            // the direct route.
            extractAudio(mixPath, bufferInfo, param, sink);

            long spendTime = System.currentTimeMillis() - startTime;
            Logger.log("XmgAudioMaker", "Audio Make Spend Time: " + spendTime);
        } finally {
            // Temporary files are removed after the sink has consumed the mix, or when making fails.
            deleteFile(demuxPath);
            deleteFile(mixPath);
        }
    }
}
