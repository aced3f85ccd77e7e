/*
 * Accepts a batch of type transfers used to serialize values across IPC.
 */
package app.ipc3;

import androidx.annotation.NonNull;

import ipc.transfer.TypeTransfer;

public interface ServiceRegistrar {
    void registerAll(@NonNull TypeTransfer... typeTransfers);
}
