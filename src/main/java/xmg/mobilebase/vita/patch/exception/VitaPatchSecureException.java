package xmg.mobilebase.vita.patch.exception;

/**
 * An encrypted component diff could not be decrypted (no key for it, or the cipher failed).
 */
public class VitaPatchSecureException extends Exception {
    public VitaPatchSecureException(String message) {
        super(message);
    }
}
