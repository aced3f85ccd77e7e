package xmg.mobilebase.vita.patch.exception;

/**
 * The compressed diff archive is broken.
 */
public class IllegalZipFormatException extends Exception {
    public IllegalZipFormatException() {
        super("illegal zip format");
    }
}
