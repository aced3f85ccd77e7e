/*
 * Holds the adaptive probability tables, the four recent match distances in reps and the LzmaState
 * for an LZMA coder. It also defines nested literal and length table holders for subclasses to
 * fill in. init resets all of them, so it must run before the first symbol of a stream.
 */
package codec.lzma;

import app.lzma2.RangeCoderBase;

abstract class LzmaBase {
    final int[] reps;
    final LzmaState state;

    final short[][] isMatch;
    final short[] isRep;
    final short[] isRepG0;
    final short[] isRepG1;
    final short[] isRepG2;
    final short[][] isRep0Long;
    final short[][] posSlot;
    final short[][] posDecoders;
    final short[] align;
    final int posMask;

    LzmaBase(int posStateBits) {
        reps = new int[4];

        state = new LzmaState();

        // 12 rows match LzmaState values 0 to 11; 16 columns cover posState up to 15, the largest
        // posMask, reached with pb = 4.
        isMatch = new short[12][16];
        isRep = new short[12];
        isRepG0 = new short[12];
        isRepG1 = new short[12];
        isRepG2 = new short[12];
        isRep0Long = new short[12][16];

        // One 6-bit slot tree per getLenToPosState value.
        posSlot = new short[4][64];

        // Trees for position slots 4 to 13 in order; each size is 1 << ((slot >> 1) - 1), e.g.
        // slot 9 uses 3 bits and 8 entries.
        posDecoders = new short[][]
                {
                        new short[2],
                        new short[2],
                        new short[4],
                        new short[4],
                        new short[8],
                        new short[8],
                        new short[16],
                        new short[16],
                        new short[32],
                        new short[32],
                };

        align = new short[16];

        // e.g. pb = 2 gives 3, keeping the low two bits of the position.
        posMask = (1 << posStateBits) - 1;
    }

    /**
     * literal 编解码的基础父类
     */
    abstract class LiteralCoder {
        private final int literalPosMask;
        private final int literalContextBits;

        LiteralCoder(int lc, int lp) {
            literalContextBits = lc;
            literalPosMask = (1 << lp) - 1;
        }

        /**
         * Requires prevByte in 0..255. With lc = 3 and lp = 2, curPos 5 and prevByte 0x41 give ((5
         * & 3) << 3) + (0x41 >> 5) = 8 + 2 = 10.
         */
        final int getLiteralState(final int prevByte, final int curPos) {
            return ((curPos & literalPosMask) << literalContextBits)
                    + (prevByte >> (8 - literalContextBits));
        }

        /**
         * 单个 literal 上下文的概率表
         */
        abstract class LiteralProbs {
            /**
             * 768 entries: matched decoding indexes up to 0x100 + 0x100 + 0xFF = 0x2FF.
             */
            final short[] probs = new short[768];

            /**
             * Initialize probabilities
             */

            void init() {
                RangeCoderBase.initProbs(probs);
            }

        }
    }

    /**
     * 长度编解码的基础父类，保存 choice / low / mid / high 的概率表
     */
    abstract class LenCoder {
        /**
         * choice[0] selects low, choice[1] then selects mid or high; low and mid are 3-bit trees
         * per posState, high is one 8-bit tree.
         */
        final short[] choice = new short[2];
        final short[][] low = new short[16][8];
        final short[][] mid = new short[16][8];
        final short[] high = new short[256];

        LenCoder() {
        }

        /**
         * 初始化概率表
         */

        void init() {

            RangeCoderBase.initProbs(choice);

            for (int posState = 0; posState < low.length; posState++) {
                RangeCoderBase.initProbs(low[posState]);
            }
            for (int posState = 0; posState < low.length; posState++) {
                RangeCoderBase.initProbs(mid[posState]);
            }
            RangeCoderBase.initProbs(high);

        }
    }

    /**
     * 重置 LzmaBase 的标准的 probability
     */
    void init() {
        reps[0] = 0;
        reps[1] = 0;
        reps[2] = 0;
        reps[3] = 0;

        state.reset();

        for (int i = 0; i < isMatch.length; i++) {
            RangeCoderBase.initProbs(isMatch[i]);
        }

        RangeCoderBase.initProbs(isRep);
        RangeCoderBase.initProbs(isRepG0);
        RangeCoderBase.initProbs(isRepG1);
        RangeCoderBase.initProbs(isRepG2);
        for (int i = 0; i < isRep0Long.length; i++) {
            RangeCoderBase.initProbs(isRep0Long[i]);
        }

        for (int i = 0; i < posSlot.length; i++) {
            RangeCoderBase.initProbs(posSlot[i]);
        }
        for (int i = 0; i < posDecoders.length; i++) {
            RangeCoderBase.initProbs(posDecoders[i]);
        }

        RangeCoderBase.initProbs(align);
    }

    /**
     * 将 len 转成 lenToPos 状态，方便选择 posSlot 的概率表
     *
     * @param len must >= 2
     * @return 只会返回 [0,4) 范围的值
     */
    static int getLenToPosState(int len) {
        // e.g. len 2 gives 0, 4 gives 2, and any len of 5 or more gives 3.
        len -= 2;
        if (len < 4) {
            return len;
        } else {
            return 3;
        }
    }
}
