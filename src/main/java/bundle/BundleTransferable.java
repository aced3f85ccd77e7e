package bundle;

import android.os.Bundle;

/**
 * An object that crosses processes as a Bundle (ipc.transfer.BundleTypeTransfer): it writes its
 * state with toBundle, and the reading side creates it through its no-argument constructor and
 * hands the Bundle to restoreFromBundle.
 */
public interface BundleTransferable {

    Bundle toBundle();

    void restoreFromBundle(Bundle bundle);
}
