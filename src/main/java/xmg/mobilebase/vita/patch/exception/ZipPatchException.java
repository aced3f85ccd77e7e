package xmg.mobilebase.vita.patch.exception;

/**
 * A zip-level patch of one entry failed: the patcher's return code, whether the failure is fatal
 * (the patcher is unusable) and whether the patcher was available; the entry is added when known.
 */
public class ZipPatchException extends Exception {
    private final int returnCode;
    private final boolean fatal;
    private final boolean available;
    private String entryName;
    private long oldFileLength;

    public ZipPatchException(String message, int returnCode, boolean fatal, boolean available) {
        super(message);
        this.returnCode = returnCode;
        this.fatal = fatal;
        this.available = available;
    }

    public void setFileInfo(String entryName, long oldFileLength) {
        this.entryName = entryName;
        this.oldFileLength = oldFileLength;
    }

    public int getReturnCode() {
        return returnCode;
    }

    public boolean isFatal() {
        return fatal;
    }

    public boolean isAvailable() {
        return available;
    }

    public String getEntryName() {
        return entryName;
    }

    public long getOldFileLength() {
        return oldFileLength;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + " rc=" + returnCode + " fatal=" + fatal + " available=" + available
                + (entryName != null ? " entry=" + entryName + " oldLength=" + oldFileLength : "");
    }
}
