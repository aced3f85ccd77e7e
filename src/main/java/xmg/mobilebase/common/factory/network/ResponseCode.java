package xmg.mobilebase.common.factory.network;

/**
 * Error codes of the network layer, held as the nested ErrorCode enum that its callers name.
 */
public final class ResponseCode {
    private ResponseCode() {
    }

    /**
     * 网络错误的错误码
     */
    public enum ErrorCode {
        kECOK(0),
        kECLocalNoNet(-1),
        kECLocalCancel(-2),
        kECLocalClear(-3),
        kECLocalReset(-4),
        kECLocalInvalidParam(-5),
        kECLocalException(-6),
        kECLocalTaskAlreadyRunningWhenStart(-10),
        kECLocalTaskAlreadyWaitingWhenStart(-11),
        kECLocalTaskNotExistWhenCancel(-12),
        kECLocalTaskNotRunningWhenPause(-20),
        kECLocalTaskNotPauseWhenResume(-21),
        kECLocalTaskTimeout(-30),
        kECLocalFirstTimeout(-31),
        kECLocalPkgPkgTimeout(-32),
        kECLocalReadWriteTimeout(-33),
        kECDnsEmptyIP(-10010),
        kECSocketShutdown(-10090),
        kECHttpRedirectTooMuch(-20001),
        kECHttpRedirectInvalidUrl(-20002),
        kECHttpPackError(-20003),
        kECFileOpenFileFailed(-30001),
        kECOther(-90001);

        private final int value;

        ErrorCode(int v) {
            value = v;
        }

        public int value() {
            return value;
        }
    }
}
