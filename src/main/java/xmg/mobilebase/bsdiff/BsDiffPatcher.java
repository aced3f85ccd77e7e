/*
 * Rebuilds new bytes from old bytes and a BSDIFF40 patch. patch checks the tag and header, reads
 * three lengths with offtin, and opens the control, diff and extra blocks as bzip2 streams over
 * slices of the patch. It then loops over control triples: it adds diff bytes to old bytes at a
 * moving old position, copies extra bytes unchanged, then moves the old position by the signed
 * third value.
 */
package xmg.mobilebase.bsdiff;

import androidx.annotation.NonNull;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Applies a bsdiff patch (the BSDIFF40 format: a 32-byte header, then bzip2-compressed control,
 * diff and extra blocks) to the old bytes. The tag names the kind of diff; "BSP_DIFF" is bsdiff.
 */
public final class BsDiffPatcher {
    static final String TAG_BSP_DIFF = "BSP_DIFF";
    private static final String MAGIC = "BSDIFF40";
    private static final int HEADER_SIZE = 32;

    private BsDiffPatcher() {
    }

    @NonNull
    public static byte[] patch(@NonNull byte[] oldData, @NonNull byte[] diff, @NonNull String tag) throws IOException {
        if (!TAG_BSP_DIFF.equals(tag)) {
            throw new IOException("unsupported diff: " + tag);
        }
        if (diff.length < HEADER_SIZE || !MAGIC.equals(new String(diff, 0, 8, "US-ASCII"))) {
            throw new IOException("corrupt patch: bad header");
        }
        long ctrlLen = offtin(diff, 8);
        long diffLen = offtin(diff, 16);
        long newSize = offtin(diff, 24);
        // Lengths are checked before any allocation or slicing, so a negative or oversized header
        // value fails as IOException rather than as an array error; newSize must also fit an int
        // array.
        if (ctrlLen < 0 || diffLen < 0 || newSize < 0 || newSize > Integer.MAX_VALUE
                || HEADER_SIZE + ctrlLen + diffLen > diff.length) {
            throw new IOException("corrupt patch: bad lengths");
        }
        byte[] newData = new byte[(int) newSize];
        // The extra block takes whatever follows the control and diff blocks, so its length is
        // never stored in the header.
        try (DataInputStream ctrl = block(diff, HEADER_SIZE, ctrlLen);
             DataInputStream diffBlock = block(diff, HEADER_SIZE + ctrlLen, diffLen);
             DataInputStream extra = block(diff, HEADER_SIZE + ctrlLen + diffLen,
                     diff.length - HEADER_SIZE - ctrlLen - diffLen)) {
            byte[] ctrlBuf = new byte[8];
            int oldPos = 0;
            int newPos = 0;
            while (newPos < newSize) {
                long[] ctrlValues = new long[3];
                for (int i = 0; i < 3; i++) {
                    ctrl.readFully(ctrlBuf);
                    ctrlValues[i] = offtin(ctrlBuf, 0);
                }
                // Each triple is (bytes to add, bytes to copy, old seek); the first two must be
                // non-negative and fit in what is left of the output.
                if (ctrlValues[0] < 0 || ctrlValues[1] < 0 || newPos + ctrlValues[0] > newSize) {
                    throw new IOException("corrupt patch: bad control");
                }
                int add = (int) ctrlValues[0];
                diffBlock.readFully(newData, newPos, add);
                // Diff bytes land in newData first, then the old byte at the same offset is added
                // with byte wraparound, e.g. diff 0x03 plus old 0xFE gives 0x01; past either end
                // of oldData the diff byte stands alone.
                for (int i = 0; i < add; i++) {
                    int o = oldPos + i;
                    if (o >= 0 && o < oldData.length) {
                        newData[newPos + i] += oldData[o];
                    }
                }
                newPos += add;
                oldPos += add;
                if (newPos + ctrlValues[1] > newSize) {
                    throw new IOException("corrupt patch: bad control");
                }
                int copy = (int) ctrlValues[1];
                extra.readFully(newData, newPos, copy);
                newPos += copy;
                // The seek may be negative, moving the old position back for the next triple.
                oldPos += (int) ctrlValues[2];
            }
        }
        return newData;
    }

    private static DataInputStream block(byte[] data, long offset, long length) throws IOException {
        InputStream in = new ByteArrayInputStream(data, (int) offset, (int) length);
        return new DataInputStream(new BZip2CompressorInputStream(in));
    }

    /**
     * The sign-magnitude little-endian 64-bit integer of bsdiff.
     */
    static long offtin(byte[] buf, int offset) {
        long y = buf[offset + 7] & 0x7F;
        for (int i = 6; i >= 0; i--) {
            y = (y << 8) | (buf[offset + i] & 0xFF);
        }
        // Bit 63 is a sign flag, not two's complement: bytes 05 00 00 00 00 00 00 80 give -5.
        return (buf[offset + 7] & 0x80) != 0 ? -y : y;
    }
}
