/*
 * Holds an LZMA decoder's output in a circular window whose buffer is borrowed from an ArrayCache.
 * A caller sets a write limit with setLimit, writes literals with putByte and back-references with
 * copyMatch, resumes a match cut off by the limit through repeatPendingMatch, then drains the new
 * bytes with readInto. The pos, readPos, filled and limit fields are shared by all of these steps.
 * flushTo hands the buffer back to the pool at the end.
 */
package app.lzma;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.CorruptedInputException;

public final class LzmaOutWindow {
    private final byte[] buffer;

    private final int windowSize;
    // 当前可读取的数据起始位置
    private int readPos;
    // buffer写数据起始位置
    private int pos;
    // 当前buffer已填充的数据字节个数
    private int filled;
    // 本次允许写入的位置上限
    private int limit;
    // 当前挂起的匹配到的字节
    private int pendingLen;
    // 挂起匹配的距离
    private int rep0;

    public LzmaOutWindow(int windowSize, byte[] prev, ArrayCache pool) {
        this.pos = 0;
        this.filled = 0;
        this.readPos = 0;
        this.limit = 0;
        this.pendingLen = 0;
        this.rep0 = 0;

        this.windowSize = windowSize;
        // buffer在该LzmaOutWindow生命周期内使用，生命周期结束时直接归还给bufferPool
        this.buffer = pool.getByteArray(windowSize, false);
        if (prev != null) {
            // Only the newest windowSize bytes of the preset are kept: windowSize 4 with a 6-byte
            // prev copies prev[2..5]; readPos starts past them so readInto never returns them.
            int initialized = Math.min(prev.length, windowSize);
            this.pos = initialized;
            this.filled = initialized;
            this.readPos = initialized;
            System.arraycopy(prev, prev.length - initialized, buffer, 0, initialized);
        }
    }

    /**
     * Distance 0 is the most recently written byte; when the offset falls before index 0 it wraps,
     * e.g. windowSize 8, pos 2, distance 3 gives index -2 + 8 = 6.
     */
    public int getByte(int distance) {
        int idx = pos - distance - 1;
        if (distance >= pos) {
            idx += windowSize;
        }
        return buffer[idx] & 255;
    }

    public void putByte(byte value) {
        buffer[pos++] = value;
        if (filled < pos) {
            filled = pos;
        }
    }

    /**
     * 拷贝前面出现过的len个字节用来解码
     * @param distance 匹配到的匹配串与当前输出的起始字节相差的循环队列索引大小, 比如当前已经输出到了buffer[10], distance为5，则匹配串到了buffer[5]的位置
     * @param len 匹配长度
     * @throws CorruptedInputException distance小于0或不小于已填充的字节个数时
     */
    public void copyMatch(int distance, int len) throws CorruptedInputException {
        if (distance < 0 || distance >= filled) {
            throw new CorruptedInputException();
        }
        // Writes stop at limit and the rest is parked: limit 10, pos 8, len 5 copies 2 bytes,
        // leaving pendingLen 3 and rep0 for repeatPendingMatch.
        int available = Math.min(limit - pos, len);
        pendingLen = len - available;
        rep0 = distance;
        int matchIdx = pos - distance - 1;
        if (distance >= pos) {
            matchIdx += windowSize;
        }
        // 循环队列, 超过了windowSize之后需要idx从0开始
        do {
            buffer[pos++] = buffer[matchIdx++];
            if (matchIdx == windowSize) {
                matchIdx = 0;
            }
        } while (--available > 0);
        if (filled < pos) {
            filled = pos;
        }
    }

    public void repeatPendingMatch() throws CorruptedInputException {
        if (pendingLen > 0) {
            copyMatch(rep0, pendingLen);
        }
    }

    public void setLimit(int remain) {
        // The limit never passes windowSize, so a write pass stops at the end of the buffer:
        // windowSize 16, pos 12 gives limit 16 for remain 10 and 14 for remain 2.
        if (windowSize - pos <= remain) {
            limit = windowSize;
        } else {
            limit = pos + remain;
        }
    }

    public int getPos() {
        return pos;
    }

    public boolean hasPendingMatch() {
        return pendingLen > 0;
    }

    public boolean hasReadable() {
        return pos < limit;
    }

    /**
     * 把{@code readPos -> pos}共(pos - readPos)个字节拷贝到dstBuffer的dstOffset位置
     * @param dstBuffer 目标数组
     * @param dstOffset 目标数组中的写入起始位置
     * @return 返回{@code readPos -> pos}的字节个数
     */
    public int readInto(byte[] dstBuffer, int dstOffset) {
        // Size is taken before pos wraps to 0 at the buffer end, so the tail is drained first and
        // the next read starts at index 0.
        int size = pos - readPos;
        if (pos == windowSize) {
            pos = 0;
        }
        System.arraycopy(buffer, readPos, dstBuffer, dstOffset, size);
        readPos = pos;
        return size;
    }

    public void flushTo(ArrayCache pool) {
        pool.putArray(buffer);
    }
}
