/*
 * Throttles an OkHttp upload body, taken from a file or a byte array, by writing at most a fixed
 * byte quota in each 100 ms window and sleeping once that quota is used. The constructor turns the
 * given limit into the per-window quota. contentLength reports the full size up front, and writeTo
 * does the paced copy into the sink. Which source writeTo uses depends on which constructor ran.
 */
package upload;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;
import log.Logger;

public class SpeedLimitRequestBody extends RequestBody {

    private File file;
    private byte[] bytes;
    private long byteLength;
    private MediaType contentType;
    private long bytesPerSegment;   // 每100ms上限的bytes数
    /**
     * Selects the source in contentLength and writeTo; the file constructor sets only file, the
     * array constructor only bytes and byteLength.
     */
    private boolean fromFile;

    public SpeedLimitRequestBody(@NonNull MediaType contentType, @NonNull File file, @NonNull long speedLimit) {
        this.contentType = contentType;
        this.file = file;
        // The limit is multiplied by 1024 and split into ten 100 ms windows, so a limit of 50
        // gives 50 * 1024 / 10 = 5120 bytes per window.
        this.bytesPerSegment = speedLimit * 1024 / 10;
        this.fromFile = true;
        Logger.info("GlobalFactory.SpeedLimit", "file speed limit:%d", speedLimit);
    }

    public SpeedLimitRequestBody(@NonNull MediaType contentType, byte[] bytes, @NonNull long speedLimit) {
        this.contentType = contentType;
        this.bytes = bytes;
        this.byteLength = bytes.length;
        this.bytesPerSegment = speedLimit * 1024 / 10;
        this.fromFile = false;
        Logger.info("GlobalFactory.SpeedLimit", "byte[] speed limit:%d", speedLimit);
    }

    @NonNull
    @Override public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        if (fromFile) {
            return file.length();
        }
        else {
            return byteLength;
        }
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        if (fromFile) {
            Source source = null;
            try {
                source = Okio.source(file);
                long total = 0;
                long read;
                // Caps the next read: the whole quota at the start of a window, then only what is
                // left of it.
                long realSpeedLimitBytes = bytesPerSegment;
                long observedBytesPerSegment = 0;

                while ((read = source.read(sink.buffer(), realSpeedLimitBytes)) != -1) {
                    // Pushes full buffered segments to the underlying sink so data leaves in step
                    // with the pacing instead of piling up in the buffer.
                    sink.emitCompleteSegments();
                    total += read;
                    observedBytesPerSegment += read;

                    Logger.debug("GlobalFactory.SpeedLimit", "realSpeedLimitBytes:%d, segmentBytes:%d, total bytes: %d",
                            bytesPerSegment, observedBytesPerSegment, total);
                    realSpeedLimitBytes = bytesPerSegment;
                    if (observedBytesPerSegment >= bytesPerSegment) {

                        observedBytesPerSegment = 0;
                        Logger.verbose("GlobalFactory.SpeedLimit", "finish segment, sleep");
                        Thread.sleep(100);
                    }
                    else {
                        // With a 5120-byte quota, a 4096-byte read leaves a cap of 1024; a
                        // following 1024-byte read fills the window and triggers the sleep.
                        realSpeedLimitBytes = bytesPerSegment - observedBytesPerSegment;
                    }
                }
            }
            catch (Exception e) {
                Logger.error("GlobalFactory.SpeedLimit", e.toString());
                // Thread.sleep can throw InterruptedException; wrapping it keeps writeTo throwing
                // only IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finally {
                Util.closeQuietly(source);
            }
        } else {
            long total = byteLength;
            // Ceiling division: 12000 bytes with a 5120-byte quota gives (11999 / 5120) + 1 = 3
            // windows of 5120, 5120 and 1760 bytes; an empty array gives one window that writes
            // nothing.
            int maxSegments = (int) ((total - 1) / bytesPerSegment) + 1;
            int offset = 0;
            for (int i = 0; i < maxSegments; i++) {
                try {
                    // Write a segment
                    int write = (int) Math.min(total - offset, bytesPerSegment);
                    sink.buffer().write(bytes, offset, write);
                    sink.emitCompleteSegments();
                    offset += write;
                    Logger.debug("GlobalFactory.SpeedLimit", "write bytes:%d, offset:%d, finish segment, sleep",
                            write, offset);
                    // Sleeps after every window, including the last, so the example above takes
                    // about 300 ms.
                    Thread.sleep(100);

                } catch (Exception e) {
                    Logger.error("GlobalFactory.SpeedLimit", e.toString());
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
            }
        }
    }
}
