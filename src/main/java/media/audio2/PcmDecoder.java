/*
 * Decodes an audio track from a MediaExtractor through a MediaCodec into a raw PCM file,
 * optionally resampling to a destination format and limiting output to a time window. decodeToPcm
 * runs the synchronous loop over the legacy codec buffers: it feeds extractor samples to the
 * codec, copies each decoded buffer, and hands the copy to writePcm or to resample. resample
 * slices the data through a native resampler before writing. When the requested window is longer
 * than the source, writeLoopedFile repeats the written file to fill it. Status, the resampler and
 * its buffers live in fields across calls, so one instance serves one decode.
 */
package media.audio2;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import app.media.AudioFormatInfo;
import log.Logger;
import xmg.mobilebase.media_core.XmgMCBase.TronApi;
import xmg.mobilebase.media_core.XmgMCCodec.TronAudioCodec;

public class PcmDecoder {
    /**
     * preBuffer holds one source-format slice fed to the resampler. afterBuffer receives the
     * converted bytes and grows when a slice converts to more than it holds.
     */
    byte[] preBuffer;
    byte[] afterBuffer;
    /**
     * Created lazily on the first resample call, and closed when decodeToPcm ends or aborts.
     */
    TronApi.Resampler tronResampler;
    private int preBufferSize;
    private boolean resampleEnabled;
    TronAudioCodec srcAudioCodec;
    TronAudioCodec dstAudioCodec;
    /**
     * Result code returned by resample and decodeToPcm: 1 means success, -1 means the resampler is
     * unavailable or a format is unsupported, and 0 means a write or decode exception.
     */
    private int status;
    /**
     * Counts write calls, one per written chunk, not audio samples.
     */
    int pcmSampleCount;
    /**
     * Recomputed from each incoming buffer in resample, so 1024 is only the initial value.
     */
    private int bufferSize;

    public PcmDecoder() {
        this.status = 1;
        this.resampleEnabled = true;
        this.tronResampler = null;
        this.dstAudioCodec = null;
        this.pcmSampleCount = 0;
        this.bufferSize = 1024;
    }

    /**
     * Returns the shared status rather than a per-call result, so a 0 left by an earlier failed
     * writePcm also makes decodeToPcm abort.
     */
    private int resample(byte[] buffer, AudioFormatInfo dstAudioFormat, BufferedOutputStream output) {
        Logger.info("TronAudioConverter", "resample begin ");
        if (this.tronResampler == null) {
            this.tronResampler = TronApi.createResampler();
        }

        if (this.tronResampler == null) {
            this.status = -1;
            Logger.error("TronAudioConverter", "resample error: tron resampler null ");
            return this.status;
        } else {
            // The destination codec is built once. If either the source or the destination codec
            // lacks resample support, status becomes -1.
            if (this.dstAudioCodec == null) {
                this.dstAudioCodec = new TronAudioCodec(dstAudioFormat.channelCount, dstAudioFormat.getBytesPerSample(), dstAudioFormat.sampleRate);
                if (!this.srcAudioCodec.isResampleSupport() || !this.dstAudioCodec.isResampleSupport()) {
                    this.status = -1;
                    this.resampleEnabled = false;
                    Logger.error("TronAudioConverter", "resample error: srcAudioCodec isResampleSupport " + this.srcAudioCodec.isResampleSupport() + "dstAudioCodec isResampleSupport " + this.dstAudioCodec.isResampleSupport());
                    return this.status;
                }

                this.resampleEnabled = true;
            }

            // bufferSize, together with both formats, goes to needsReinit and init, and it also
            // sizes preBuffer and afterBuffer.
            this.bufferSize = TronAudioCodec.bytesToSamples(buffer.length, this.srcAudioCodec.getBytesPerSample(), this.srcAudioCodec.getChannelCount());
            if (this.tronResampler.needsReinit(this.srcAudioCodec.getChannelCount(), this.srcAudioCodec.getBytesPerSample(), this.srcAudioCodec.getSampleRate(), this.dstAudioCodec.getChannelCount(), this.dstAudioCodec.getBytesPerSample(), this.dstAudioCodec.getSampleRate(), this.bufferSize)) {
                Logger.info("TronAudioConverter", "resample param changed " + this.bufferSize);
                if (this.tronResampler.isOpen()) {
                    this.tronResampler.close();
                }

                this.tronResampler.init(this.srcAudioCodec.getChannelCount(), this.srcAudioCodec.getBytesPerSample(), this.srcAudioCodec.getSampleRate(), this.dstAudioCodec.getChannelCount(), this.dstAudioCodec.getBytesPerSample(), this.dstAudioCodec.getSampleRate(), this.bufferSize);
                int preBufferSize = TronAudioCodec.samplesToBytes(this.srcAudioCodec.getBytesPerSample(), this.srcAudioCodec.getChannelCount(), this.bufferSize);
                int afterBufferSize = TronAudioCodec.samplesToBytes(this.dstAudioCodec.getBytesPerSample(), this.dstAudioCodec.getChannelCount(), this.bufferSize);
                // Buffers whose size is unchanged are zeroed and reused; any other size is
                // reallocated.
                if (this.preBuffer != null && preBufferSize == this.preBufferSize) {
                    Arrays.fill(this.preBuffer, (byte) 0);
                } else {
                    this.preBufferSize = preBufferSize;
                    this.preBuffer = new byte[preBufferSize];
                }

                if (this.afterBuffer != null && this.afterBuffer.length == afterBufferSize) {
                    Arrays.fill(this.afterBuffer, (byte) 0);
                } else {
                    this.afterBuffer = new byte[afterBufferSize];
                }
            }

            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(buffer);
            Logger.verbose("TronAudioConverter", "resample input: %d preBufferSize: %d", buffer.length, this.preBuffer.length);

            // The buffer is read in preBufferSize-byte slices. Each slice is fed to the resampler,
            // and the count from getConvertedSize decides how many bytes of afterBuffer are
            // written.
            while (byteArrayInputStream.read(this.preBuffer, 0, this.preBufferSize) > 0) {
                this.tronResampler.feedData(this.preBuffer, this.preBufferSize);
                int size = this.tronResampler.getConvertedSize();
                Logger.verbose("TronAudioConverter", "resample preSize: %d BufferSize: %d realConvertSize: %d", this.preBufferSize, this.afterBuffer.length, size);
                if (this.afterBuffer.length < size) {
                    Logger.warn("TronAudioConverter", "re new afterBuffer oldSize:%d newSize:%d", this.afterBuffer.length, size);
                    this.afterBuffer = new byte[size];
                } else {
                    Arrays.fill(this.afterBuffer, (byte) 0);
                }

                this.tronResampler.receiveData(this.afterBuffer);

                // A write failure here is only logged and leaves status as it is, unlike writePcm,
                // which sets it to 0.
                try {
                    ++this.pcmSampleCount;
                    output.write(this.afterBuffer, 0, size);
                } catch (Exception exception) {
                    Logger.error("TronAudioConverter", "OutputStream write byteArray exception: " + exception);
                }
            }

            try {
                byteArrayInputStream.close();
            } catch (Exception exception) {
                Logger.error("TronAudioConverter", "OutputStream write byteArray exception: " + exception);
            }

            Logger.info("TronAudioConverter", "resample end " + this.status);
            return this.status;
        }
    }

    /**
     * Extends the output to maxDuration by repeating the file's current contents. Example:
     * duration 4000 and maxDuration 10000 give readCount 2 and readSize avail*2000/4000, which is
     * half the file.
     */
    private void writeLoopedFile(String filePath, BufferedOutputStream fos, long duration, long maxDuration) {
        File file = new File(filePath);
        if (file.exists()) {
            BufferedInputStream in = null;

            try {
                // Flushing first puts everything written so far on disk before the file is read
                // back.
                fos.flush();
                in = new BufferedInputStream(new FileInputStream(file));
                int avail = in.available();
                byte[] buffer = new byte[avail];
                in.read(buffer, 0, avail);
                long readCount = maxDuration / duration;
                int readSize = (int) (avail * (maxDuration - readCount * duration) / duration);

                // The loop runs readCount-1 times because the file already holds one copy. In the
                // example it writes one more full copy, then the half, for 2.5 copies in total.
                for (; readCount > 1L; --readCount) {
                    fos.write(buffer);
                }

                fos.write(buffer, 0, readSize);
                in.close();
            } catch (Exception exception) {
                exception.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Writes decoded PCM unchanged. A failure sets status to 0, but decoding continues.
     */
    private void writePcm(BufferedOutputStream fos, byte[] pcmData) {
        try {
            ++this.pcmSampleCount;
            fos.write(pcmData);
        } catch (Exception exception) {
            this.status = 0;
            Logger.error("TronAudioConverter", "OutputStream write byteArray exception: " + exception);
        }
    }

    /**
     * Both codec and extractor are stopped or released before every return, so the caller must not
     * reuse them. startMs and endMs bound which decoded buffers are kept, and an endMs of 0 means
     * no end limit.
     */
    @TargetApi(16)
    public int decodeToPcm(MediaExtractor extractor, @NonNull MediaCodec codec, String dstFilePath, AudioFormatInfo srcAudioFormat, @Nullable AudioFormatInfo dstAudioFormat, long startMs, long endMs) {
        Logger.info("TronAudioConverter", "decodeToPcmDataNew begin");
        // A destination with no bit width defaults to 16 before it is compared with the source and
        // used for resampling.
        if (dstAudioFormat != null && dstAudioFormat.bitWidth == 0) {
            dstAudioFormat.bitWidth = 16;
            Logger.info("TronAudioConverter", "decodeToPcmDataNew reset bit width");
        }

        // currentDuration is the requested window length and totalDuration the source length from
        // durationUs. Both drive the input cut-off and the final looping step.
        long currentDuration = endMs - startMs;
        long totalDuration = srcAudioFormat.durationUs;
        boolean isCompleted = false;
        // set when the decoded data is resampled to the destination format
        boolean needResample = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // The configured output format is read before start, so srcAudioFormat and srcAudioCodec
        // describe the first decoded buffers. INFO_OUTPUT_FORMAT_CHANGED updates them later.
        MediaFormat mediaFormat = codec.getOutputFormat();
        srcAudioFormat.bitWidth = AudioFormatInfo.getBitWidth(mediaFormat, srcAudioFormat.bitWidth);
        AudioConverter.applyFormat(srcAudioFormat, mediaFormat);
        Logger.debug("TronAudioConverter", "getDecodedDataNew bitWidth: " + srcAudioFormat.bitWidth);
        codec.start();
        // These are legacy buffer arrays, indexed by the ids from the dequeue calls. The output
        // array is refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        // May be null. Buffers are then still decoded but not written, because the write branch
        // checks for null.
        BufferedOutputStream bufferedOutputStream = AudioConverter.openOutputStream(dstFilePath);
        // Timestamp of the first sample. Elapsed input time is measured from it when an end time
        // is set.
        long sampleTime = extractor.getSampleTime();
        boolean hasEndTime = endMs != 0L;
        boolean sawInputEOS = false;
        long latestSampleTime = 0L;
        this.srcAudioCodec = new TronAudioCodec(srcAudioFormat.channelCount, srcAudioFormat.getBytesPerSample(), srcAudioFormat.sampleRate);

        while (!isCompleted) {
            try {
                if (!sawInputEOS) {
                    // The timeouts of 100 microseconds let the loop poll input and output in turn
                    // instead of blocking on either.
                    int inputBufferId = codec.dequeueInputBuffer(100L);
                    if (inputBufferId >= 0) {
                        ByteBuffer inputBuffer = codecInputBuffers[inputBufferId];
                        int bufferSize = extractor.readSampleData(inputBuffer, 0);
                        // With an end time, input stops once the elapsed time since the first
                        // sample exceeds the source length or the window, or once the extractor
                        // runs out.
                        if (hasEndTime) {
                            long sampleTimeUs = extractor.getSampleTime();
                            long duration = sampleTimeUs - sampleTime;
                            if (bufferSize >= 0 && duration <= totalDuration && duration <= currentDuration) {
                                // latestSampleTime holds the latest sample's
                                // timestamp. It is used as the presentation time and compared
                                // against startMs and endMs.
                                latestSampleTime = extractor.getSampleTime();
                            } else {
                                sawInputEOS = true;
                            }
                        } else if (bufferSize < 0) {
                            Logger.info("TronAudioConverter", "saw input EOS.");
                            sawInputEOS = true;
                        } else {
                            latestSampleTime = extractor.getSampleTime();
                        }

                        if (sawInputEOS) {
                            // An empty buffer flagged end of stream tells the
                            // decoder that no more input follows.
                            codec.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        } else {
                            codec.queueInputBuffer(inputBufferId, 0, bufferSize, latestSampleTime, 0);
                        }

                        if (!sawInputEOS) {
                            extractor.advance();
                        }
                    }
                }

                int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 100L);
                if (outputBufferId >= 0) {
                    ByteBuffer outputBuffer = codecOutputBuffers[outputBufferId];
                    int dataSize = bufferInfo.size;
                    // The decoded bytes are copied out and the buffer is returned to the codec
                    // before any writing or resampling.
                    byte[] outData = new byte[dataSize];
                    outputBuffer.get(outData);
                    outputBuffer.clear();
                    codec.releaseOutputBuffer(outputBufferId, false);
                    // A buffer flagged as end of stream can still carry data, and it is written
                    // below before the loop ends.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isCompleted = true;
                    }

                    if (dataSize > 0 && bufferedOutputStream != null) {
                        // The check uses the latest input sample time, not the output buffer's
                        // presentationTimeUs. Buffers skipped by the continue also skip the
                        // end-time check.
                        if (latestSampleTime >= startMs) {
                            if (dstAudioFormat != null) {
                                // Resampling is decided per buffer from the current source format,
                                // so an output format change can switch between the two paths
                                // mid-stream.
                                needResample = !srcAudioFormat.equals(dstAudioFormat);
                                if (needResample) {
                                    // On failure the stream, resampler, codec and extractor are
                                    // all closed here, and the code, -1 or 0, is returned at once,
                                    // leaving a partial file.
                                    int resampleResult = this.resample(outData, dstAudioFormat, bufferedOutputStream);
                                    if (resampleResult != 1) {
                                        Logger.info("TronAudioConverter", "resample error srcAudioFormat: " + srcAudioFormat + " dstAudioFormat:" + dstAudioFormat);
                                        if (bufferedOutputStream != null) {
                                            try {
                                                bufferedOutputStream.close();
                                            } catch (IOException exception) {
                                                Logger.error("TronAudioConverter", "Close bufferedOutputStream exception: " + exception);
                                            }
                                        }

                                        if (this.tronResampler != null) {
                                            this.tronResampler.close();
                                        }

                                        codec.stop();
                                        codec.release();
                                        extractor.release();
                                        return resampleResult;
                                    }
                                } else {
                                    this.writePcm(bufferedOutputStream, outData);
                                }
                            } else {
                                this.writePcm(bufferedOutputStream, outData);
                            }
                        } else {
                            continue;
                        }
                    }

                    // stop once the requested end time has been passed
                    if (latestSampleTime > endMs && hasEndTime) {
                        // Breaking here skips draining the decoder's remaining output, but the
                        // cleanup after the loop still runs.
                        break;
                    }
                } else if (outputBufferId != MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // INFO_TRY_AGAIN_LATER also lands here and does nothing, so the loop simply
                    // polls again.
                    if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat newFormat = codec.getOutputFormat();
                        AudioConverter.applyFormat(srcAudioFormat, newFormat);
                        int currentFormatBitWidth = AudioFormatInfo.getBitWidth(newFormat, srcAudioFormat.bitWidth);
                        srcAudioFormat.bitWidth = currentFormatBitWidth;
                        // A bit width of 0 falls back to 16. srcAudioCodec is then rebuilt, so the
                        // next resample call passes the new source parameters to needsReinit.
                        if (currentFormatBitWidth == 0) {
                            srcAudioFormat.bitWidth = 16;
                        }

                        this.srcAudioCodec = new TronAudioCodec(srcAudioFormat.channelCount, srcAudioFormat.getBytesPerSample(), srcAudioFormat.sampleRate);
                        Logger.info("TronAudioConverter", "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [XmgAudioDecoder]output format has changed to " + codec.getOutputFormat() + " now audioFormat: " + srcAudioFormat);
                    }
                } else {
                    codecOutputBuffers = codec.getOutputBuffers();
                    Logger.error("TronAudioConverter", "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [XmgAudioDecoder]output buffers have changed.");
                }
            } catch (Exception e) {
                // The loop ends after an exception; only the returned status records it.
                this.status = 0;
                Logger.error("TronAudioConverter", "getDecodeData exception " + e);
                e.printStackTrace();
                break;
            }
        }

        // This runs while the stream is still open, so writeLoopedFile can append through it after
        // flushing.
        if (hasEndTime && totalDuration < currentDuration) {
            this.writeLoopedFile(dstFilePath, bufferedOutputStream, totalDuration, currentDuration);
        }

        Logger.info("TronAudioConverter", "Loop out" + " pcmSampleCount: " + this.pcmSampleCount);
        if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.close();
            } catch (IOException exception) {
                Logger.error("TronAudioConverter", "Close bufferedOutputStream exception: " + exception);
            }
        }

        // After resampling, srcAudioFormat takes the destination parameters so callers see the
        // format of the file. needResample reflects only the last buffer written.
        if (needResample) {
            srcAudioFormat.bitWidth = dstAudioFormat.bitWidth;
            srcAudioFormat.channelCount = dstAudioFormat.channelCount;
            srcAudioFormat.sampleRate = dstAudioFormat.sampleRate;
        }

        if (this.tronResampler != null) {
            this.tronResampler.close();
        }

        codec.stop();
        codec.release();
        extractor.release();
        Logger.info("TronAudioConverter", "decodeToPcmData end");
        return this.status;
    }
}
