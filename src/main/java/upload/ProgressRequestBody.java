/*
 * Wraps a request body so its bytes pass through a ProgressOutputStream on the way to the sink,
 * giving the listener a count against contentLength. Type and length come straight from the
 * wrapped body.
 */
package upload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import xmg.mobilebase.common.factory.network.ProgressListener;

/**
 * Wraps a {@link RequestBody} to observe the progress of an upload.
 */
class ProgressRequestBody extends RequestBody {
    private final RequestBody body;
    private ProgressListener listener;

    ProgressRequestBody(@NonNull RequestBody body, @Nullable ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Nullable
    @Override
    public MediaType contentType() {
        return body == null ? null : body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body == null ? 0 : body.contentLength();
    }

    @Override
    public void writeTo(@NonNull BufferedSink sink) throws IOException {
        // Without a listener the body writes straight to the sink and no wrapper is built.
        if (listener == null) {
            body.writeTo(sink);
            return;
        }
        // 根据给定的OutputStream创建一个ProgressOutputStream，使用它包装OutputStream
        ProgressOutputStream stream = new ProgressOutputStream(sink.outputStream(), listener, contentLength());
        // This extra buffer holds bytes until flushed, so the flush after writeTo is needed or the
        // tail of the body, and its progress, would not reach the real sink.
        BufferedSink countingSink = Okio.buffer(Okio.sink(stream));
        // 调用被包装的RequestBody的writeTo()将Multipart请求信息输出到ProgressOutputStream中
        body.writeTo(countingSink);
        // 调用flush()，强制将缓冲区中的字节全部写出
        countingSink.flush();
    }
}
