package xmg.mobilebase.irisinterface;

import androidx.annotation.NonNull;

/**
 * The older name of the download entry, kept by the first listener: it hands each call to
 * IrisClient.
 */
public class IrisDownloader {
    private static final IrisDownloader INSTANCE = new IrisDownloader();

    @NonNull
    public static IrisDownloader getInstance() {
        return INSTANCE;
    }

    public void cancel(@NonNull String id) {
        IrisClient.getInstance().cancel(id);
    }
}
