/*
 * An IOException raised while patching one entry that carries the entry name, the old file's
 * length, the encryption flag and the password expression. getMessage adds every one of these
 * except the password expression.
 */
package xmg.mobilebase.vita.patch.exception;

import java.io.IOException;

/**
 * Reading or writing failed while patching an entry; keeps which entry and how the diff was
 * encrypted.
 */
public class VitaPatchIOException extends IOException {
    private final String entryName;
    private final long oldFileLength;
    private final int encryptionFlag;
    private final String passwordExpression;

    public VitaPatchIOException(Throwable cause, String entryName, long oldFileLength, int encryptionFlag,
                                String passwordExpression) {
        // The message is the cause's message, or null when there is no cause.
        super(cause != null ? cause.getMessage() : null, cause);
        this.entryName = entryName;
        this.oldFileLength = oldFileLength;
        this.encryptionFlag = encryptionFlag;
        this.passwordExpression = passwordExpression;
    }

    public String getEntryName() {
        return entryName;
    }

    public long getOldFileLength() {
        return oldFileLength;
    }

    public int getEncryptionFlag() {
        return encryptionFlag;
    }

    public String getPasswordExpression() {
        return passwordExpression;
    }

    @Override
    public String getMessage() {
        // For a cause with message "disk full", entry "a.so", length 1024 and flag 1, this gives
        // "disk full entry=a.so oldLength=1024 encryption=1". Without a cause, the text starts
        // with "null".
        return super.getMessage() + " entry=" + entryName + " oldLength=" + oldFileLength + " encryption=" + encryptionFlag;
    }
}
