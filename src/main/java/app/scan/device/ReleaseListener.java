package app.scan.device;

/**
 * Passed to CpgBrivavioBarcodeManager.destroy; BrivavioScanner defers a resume arriving between begin
 * and end.
 */
public interface ReleaseListener {
    void onReleaseEnd();

    void onReleaseBegin();
}
