package codec.lzma;

/**
 * Tracks LZMA state 0 to 11, where values below 7 follow a literal; literals step it down by 3 or
 * 6, or to 0 from 3 or less.
 */
final class LzmaState {
    private int state;

    void updateLiteral() {
        if (state <= 3) {
            state = 0;
        } else if (state <= 9) {
            state -= 3;
        } else {
            state -= 6;
        }
    }

    int getState() {
        return state;
    }


    boolean isLiteralState() {
        return state < 7;
    }

    void reset() {
        state = 0;
    }

    /**
     * 更新 state 值
     */
    void updateShortRep() {
        state = state < 7 ? 9 : 11;
    }

    void updateMatch() {
        state = state >= 7 ? 10 : 7;
    }

    void updateRep() {
        state = state < 7 ? 8 : 11;
    }
}
