package almighty;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import almighty.host.AlmightyInit;
import almighty.puppet.AlmightyPuppetImpl;
import app.config4.ConfigProvider;
import metrics2.MetricsSink;
import xmg.mobilebase.almighty.config.AlmightyConfigSystem;
import xmg.mobilebase.almighty.file.AlmightyFileSystem;

/**
 * Sets the Almighty AI container up for the app: hands the storage, metrics sink and config and
 * file systems to the puppet, then runs its setup. The container is started later, on first use.
 */
public class AlmightyInitializer {
    private static final AlmightyInitializer INSTANCE = new AlmightyInitializer();

    @NonNull
    public static AlmightyInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Returns whether the setup succeeded.
     */
    public synchronized boolean init(@NonNull Application application, @NonNull ConfigProvider storage, @NonNull MetricsSink metricsSink,
                                     @Nullable AlmightyConfigSystem configSystem, @Nullable AlmightyFileSystem fileSystem) {
        AlmightyPuppetImpl puppet = AlmightyPuppetImpl.getInstance();
        puppet.init(application, storage, metricsSink, configSystem, fileSystem);
        AlmightyInit.setup();
        return puppet.setup();
    }
}
