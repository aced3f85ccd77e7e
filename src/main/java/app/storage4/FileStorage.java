/*
 * Adds file deletion to the scene directory lookups inherited from StorageDirProvider.
 */
package app.storage4;

import androidx.annotation.NonNull;

import java.io.File;

public interface FileStorage extends StorageDirProvider {

    boolean deleteFile(@NonNull File dir, @NonNull String name);

    boolean deleteRecursively(@NonNull File dir, @NonNull String name);
}
