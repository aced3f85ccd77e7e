package upgrade;

/**
 * Receives the events forwarded by the reporters and the patch listener in this package. Patches
 * are identified by MD5.
 */
public interface UpgradeListener {
    void onPatchReceived(String patchMd5);

    void onPatchResult(String patchMd5, boolean success, long costMs);

    void onLoadResult(int resultCode, long costMs);
}
