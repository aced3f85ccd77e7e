/*
 * Decompresses a gzip stream by passing reads, timeouts and close to an okio GzipSource. It also
 * tracks whether close was called, so that finalization can log the url of a source that was
 * garbage-collected without being closed.
 */
package okhttp3;

import java.io.IOException;

import okio.Buffer;
import okio.GzipSource;
import okio.Source;
import okio.Timeout;

public class ForwardingGzipSource implements Source {
    private static final String TAG = "ForwardingGzipSource";
    private GzipSource delegate;
    private String url;
    private boolean isClosed;

    public ForwardingGzipSource(Source source, String url) {
        delegate = new GzipSource(source);
        this.url = url;
        isClosed = false;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        return delegate.read(sink, byteCount);
    }

    @Override
    public Timeout timeout() {
        return delegate.timeout();
    }

    @Override
    public void close() throws IOException {
        delegate.close();
        // Set only after the delegate closes without throwing, so a failing close still counts as
        // unclosed at finalization.
        isClosed = true;
    }

    @Override
    protected void finalize() throws Throwable {
        if (!isClosed) {
            log.Logger.e(TAG, "finalize but not close, url:" + url);
        }
        super.finalize();
    }
}
