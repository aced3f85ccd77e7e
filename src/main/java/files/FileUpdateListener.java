package files;

import androidx.annotation.NonNull;

import xmg.mobilebase.almighty.file.model.AlmightyFileAction;

/**
 * Told when a component's files were updated on disk.
 */
public interface FileUpdateListener {
    void onFileUpdated(@NonNull String name, @NonNull AlmightyFileAction action);
}
