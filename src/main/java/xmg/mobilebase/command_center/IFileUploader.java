package xmg.mobilebase.command_center;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import xmg.mobilebase.command_center.internal.command.BaseCommand;

/**
 * Uploads a file a remote command asked for; the provider supplies it.
 */
public interface IFileUploader {

    interface UploadCallback {
        void onStart();

        void onFinish(@Nullable String url, int errorCode, @Nullable String errorMsg);
    }

    void upload(@NonNull String cmdName, @NonNull String traceId, @Nullable UploadCallback callback,
                @NonNull BaseCommand baseCommand, @NonNull File file);

    /**
     * Cancels an upload by the object the uploader made for it.
     */
    void cancel(@Nullable Object req);
}
