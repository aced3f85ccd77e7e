package xmg.mobilebase.arch.quickcall;

public class PreConnectQuickCall {
    /**
     * Each constant carries an explicit code, so reordering the constants does not change getValue().
     */
    public enum PreConnectStatus {
        FAIL(0),
        IGNORE_OF_REPEAT(1),
        SUC(2),
        IGNORE_OF_BACKGROUND(3),
        CANCEL_SELF(4);

        private int value;

        PreConnectStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
