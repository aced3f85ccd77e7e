/*
 * Turns range-coded LZMA input into bytes in an LzmaOutWindow. Each step reads an isMatch bit to
 * choose a literal byte or a match. For a match, an isRep bit chooses a newly decoded distance or
 * one from reps, and the chosen distance ends in reps[0] and is copied with the decoded length.
 * decode stops once outWindow.hasReadable() is false. The constructor calls init, which also
 * resets the literal decoder and both length decoders.
 */
package codec.lzma;

import java.io.IOException;

import app.lzma.LzmaOutWindow;
import app.lzma2.RangeDecoder;

public final class LzmaDecoder extends LzmaBase {
    private final RangeDecoder rangeDecoder;
    private final LiteralDecoder literalDecoder;
    private final LzmaOutWindow outWindow;


    /**
     * Matched len 的解码器
     */
    private final LenDecoder matchLenDecoder = new LenDecoder();


    /**
     * RepLen 的解码器
     */
    private final LenDecoder repLenDecoder = new LenDecoder();

    /**
     * lc、lp 用于 literal 上下文，pb 用于 posState
     */
    public LzmaDecoder(final LzmaOutWindow outWindow, final RangeDecoder rangeDecoder, final int lc, final int lp, final int pb) {
        super(pb);

        this.outWindow = outWindow;
        this.rangeDecoder = rangeDecoder;
        this.literalDecoder = new LiteralDecoder(lc, lp);

        init();
    }

    /**
     * 解 Normal Match 类型的 Substring ，并将解析结果存到 reps[0] 中
     */
    private int decodeMatch(final int posState) throws IOException {
        // The history shifts before the new distance is decoded: the old reps[3] is dropped and
        // reps[0] receives the new value.
        state.updateMatch();

        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];

        final int len = matchLenDecoder.decode(posState);
        final int lenState = getLenToPosState(len);
        final int posSlot = rangeDecoder.decodeBitTree(this.posSlot[lenState]);

        // Slots 0 to 3 are the distance itself. From slot 4 the top bits are 2 or 3 shifted by
        // (slot >> 1) - 1, so slot 9 gives 3 << 3 = 24 plus a 3-bit reverse tree, i.e. 24 to 31.
        // From slot 14, direct bits shifted left 4 sit above 4 align bits.
        if (posSlot < 4) {
            reps[0] = posSlot;
        } else {
            final int numDirectBits = (posSlot >> 1) - 1;
            reps[0] = ((2 | (posSlot & 1)) << numDirectBits);

            if (posSlot < 14) {
                reps[0] |= rangeDecoder.decodeBitTreeReverse(posDecoders[posSlot - 4]);
            } else {
                reps[0] |= rangeDecoder.decodeDirectBits(numDirectBits - 4) << 4;
                reps[0] |= rangeDecoder.decodeBitTreeReverse(align);
            }
        }

        return len;

    }

    /**
     * 解 RepMatch 类型的 Substring ，并将解析结果存到 reps[0] 中
     */
    private int decodeRep(final int posState) throws IOException {
        // isRepG0 = 0 and isRep0Long = 0 mean a short rep of length 1 at reps[0], with reps
        // unchanged; a long rep0 also keeps reps but decodes a length below.
        if (rangeDecoder.decodeBit(isRepG0, state.getState()) == 0) {
            if (rangeDecoder.decodeBit(isRep0Long[state.getState()], posState) == 0) {

                state.updateShortRep();
                return 1;
            }
        } else {
            final int dist;

            // Picks reps[1], reps[2] or reps[3] and moves it to the front, shifting the entries
            // before it back one place, so the other distances keep their order.
            if (rangeDecoder.decodeBit(isRepG1, state.getState()) == 0) {
                dist = reps[1];
            } else {
                if (rangeDecoder.decodeBit(isRepG2, state.getState()) == 0) {
                    dist = reps[2];
                } else {
                    dist = reps[3];
                    reps[3] = reps[2];
                }

                reps[2] = reps[1];
            }

            reps[1] = reps[0];
            reps[0] = dist;
        }

        state.updateRep();
        return repLenDecoder.decode(posState);
    }

    /**
     * 重置解压的初始值，以便进行重新解压
     */
    @Override
    public void init() {
        super.init();

        literalDecoder.init();
        matchLenDecoder.init();
        repLenDecoder.init();
    }

    /**
     * 执行 decode ，将 rangeDecoder 的压缩代码文件，重新 decode 成原始内容，并存储在 outWindow 中即可
     */
    public void decode() throws IOException {
        outWindow.repeatPendingMatch();
        while (outWindow.hasReadable()) {
            // e.g. with pb = 2, position 13 gives posState 1.
            final int posState = outWindow.getPos() & posMask;
            if (rangeDecoder.decodeBit(isMatch[state.getState()], posState) == 0) {
                literalDecoder.decode();
            } else {
                final int len =
                        rangeDecoder.decodeBit(isRep, state.getState()) == 0 ?
                                decodeMatch(posState)
                                :
                                decodeRep(posState);

                outWindow.copyMatch(reps[0], len);
            }
        }

        rangeDecoder.normalize();
    }

    public boolean isEndMarker() {
        // Only true when a decoded distance has all 32 bits set, e.g. slot 63 with every direct
        // and align bit 1: 3 << 30 plus the 30 low bits is -1.
        return reps[0] == -1;
    }

    private class LenDecoder extends LenCoder {

        LenDecoder() {
        }

        /**
         * @return 匹配长度，最小为 2
         */
        int decode(final int posState) throws IOException {
            // Lengths 2 to 9 come from low, 10 to 17 from mid, 18 to 273 from high.
            if (rangeDecoder.decodeBit(choice, 0) == 0) {
                return rangeDecoder.decodeBitTree(low[posState]) + 2;
            }

            if (rangeDecoder.decodeBit(choice, 1) == 0) {
                return rangeDecoder.decodeBitTree(mid[posState]) + 2 + 8;
            }

            return rangeDecoder.decodeBitTree(high) + 2 + 8 + 8;

        }

    }

    private class LiteralDecoder extends LiteralCoder {
        private final LiteralByteDecoder[] subDecoders;

        LiteralDecoder(final int lc, final int lp) {
            super(lc, lp);

            // One probability set per literal state, e.g. lc = 3 and lp = 0 give 8.
            subDecoders = new LiteralByteDecoder[1 << (lc + lp)];

            for (int i = 0; i < subDecoders.length; i++) {
                subDecoders[i] = new LiteralByteDecoder();
            }
        }


        void decode() throws IOException {
            // outWindow.getByte(0) is passed as prevByte and the window position as curPos to pick
            // the probability set.
            final int state = getLiteralState(outWindow.getByte(0), outWindow.getPos());
            subDecoders[state].decodeByte();
        }


        void init() {
            for (int i = 0; i < subDecoders.length; i++) {
                subDecoders[i].init();
            }
        }

        private class LiteralByteDecoder extends LiteralProbs {
            /**
             * Decode literal ：literal 状态下逐位解码；
             * 否则以 reps[0] 处的 match byte 作为上下文解码，直到出现不一致的位
             */

            void decodeByte() throws IOException {
                int symbol = 1;
                int match;
                int matchBit;
                int bit;
                if (state.isLiteralState()) {
                    do {
                        // Eight bits are shifted in below a leading 1; the loop ends once symbol
                        // reaches 0x100, and the byte cast keeps the low 8 bits.
                        symbol = (symbol << 1) | rangeDecoder.decodeBit(probs, symbol);
                    } while (symbol < 0x100);
                } else {
                    match = outWindow.getByte(reps[0]);
                    int offset = 0x100;

                    do {
                        match = match << 1;
                        matchBit = (match & offset);
                        bit = rangeDecoder.decodeBit(probs, offset + matchBit + symbol);
                        symbol = (symbol << 1) | bit;
                        // offset stays 0x100 while the decoded bit equals the match bit and
                        // becomes 0 at the first mismatch, after which only probs[symbol] is used;
                        // e.g. bit 1 with matchBit 0 gives ~(0 ^ -1) = 0.
                        offset &= ~(matchBit ^ (-bit));
                    } while (symbol < 0x100);
                }

                outWindow.putByte((byte) symbol);
                state.updateLiteral();
            }

        }
    }
}
