/*
 * Forwards every write to a wrapped stream and, after each write, reports a running byte count
 * against a fixed total to the listener. When the total is negative it reports (-1, -1) instead
 * and keeps no count. close and flush only pass through to the wrapped stream.
 */
package upload;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.OutputStream;

import xmg.mobilebase.common.factory.network.ProgressListener;

class ProgressOutputStream extends OutputStream {
    private final ProgressListener listener;
    private final OutputStream out;
    private long bytesWritten;
    private long totalBytes;

    ProgressOutputStream(@NonNull OutputStream out, @NonNull ProgressListener listener, long totalBytes) {
        this.out = out;
        this.listener = listener;
        this.totalBytes = totalBytes;
    }

    @Override
    public void close() throws IOException {
        if (out != null) {
            out.close();
        }
    }

    @Override
    public void flush() throws IOException {
        if (out != null) {
            out.flush();
        }
    }

    @Override
    public void write(@NonNull byte[] b, int off, int len) throws IOException {
        // 调用被包装的OutputStream的write()方法完成实际写入
        out.write(b, off, len);
        // A negative total means the length is unknown, so no count is kept and the listener gets
        // (-1, -1) on each write.
        if (totalBytes < 0) {
            listener.onProgress(-1, -1);
            return;
        }
        // 记录已经写入的字节数
        if (len < b.length) {
            // When len is below b.length the count grows by len, otherwise by b.length; e.g.
            // writing all 8 bytes of an 8-byte array adds 8.
            bytesWritten = bytesWritten + len;
        } else {
            bytesWritten = bytesWritten + b.length;
        }
        // 调用ProgressListener的onProgress()方法更新进度
        listener.onProgress(bytesWritten, totalBytes);
    }

    @Override
    public void write(int b) throws IOException {
        // 调用被包装的OutputStream的write()方法完成实际写入
        out.write(b);
        if (totalBytes < 0) {
            listener.onProgress(-1, -1);
            return;
        }
        // 记录已经写入的字节数
        bytesWritten++;
        // 调用ProgressListener的onProgress()方法更新进度
        listener.onProgress(bytesWritten, totalBytes);
    }
}
