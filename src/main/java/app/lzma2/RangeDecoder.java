/*
 * Decodes bits from a range-coded stream using 11-bit adaptive probabilities. Subclasses supply
 * normalize, which refills code and range from input. decodeBit is the core. The bit-tree helpers
 * walk a probability array in which node i has children 2i and 2i+1.
 */
package app.lzma2;

import java.io.IOException;

public abstract class RangeDecoder extends RangeCoderBase {
    int range = 0;
    int code = 0;

    public abstract void normalize() throws IOException;

    public int decodeBit(short[] probs, int index) throws IOException {
        normalize();
        short prob = probs[index];
        // The bound is range/2048 times prob, so prob sets how much of the range means bit 0.
        int newBound = (range >>> 11) * prob;
        // Unsigned comparison of code against the bound
        if ((code ^ 0x80000000) < (newBound ^ 0x80000000)) {
            range = newBound;
            // On a 0 bit, prob moves 1/32 of the way toward 2048. For example, 1024 becomes 1056.
            // On a 1 bit, it moves 1/32 toward zero, so 1024 becomes 992.
            probs[index] = (short)(prob + ((0x800 /*2048*/ - prob) >>> 5));
            return 0;
        } else {
            range -= newBound;
            code -= newBound;
            probs[index] = (short)(prob - (prob >>> 5));
            return 1;
        }
    }

    public int decodeBitTree(short[] probs) throws IOException {
        // Reads bits from the most significant bit down until the index passes probs.length. For a
        // length of 8, three bits are read, the index ends between 8 and 15, and the result is
        // between 0 and 7.
        int bitIndex = 1;
        do {
            bitIndex = (bitIndex << 1) | decodeBit(probs, bitIndex);
        } while (bitIndex < probs.length);
        return bitIndex - probs.length;
    }

    public int decodeDirectBits(int numBits) throws IOException {
        int result = 0;
        do {
            normalize();
            range >>>= 1;
            // t is the sign bit of code minus range. The output bit is 1 - t, and range is
            // subtracted only when the bit is 1. At least one bit is always read.
            int t = (code - range) >>> 31;
            code -= range & (t - 1);
            result = (result << 1) | (1 - t);
        } while (--numBits != 0);
        return result;
    }

    public int decodeBitTreeReverse(short[] probs) throws IOException {
        int result = 0;
        int bitIndex = 1;
        // remainer places the first decoded bit at bit 0.
        int remainer = 0;
        do {
            int bit = decodeBit(probs, bitIndex);
            bitIndex = (bitIndex << 1) | bit;
            result |= bit << remainer++;
        } while (bitIndex < probs.length);
        return result;
    }
}
