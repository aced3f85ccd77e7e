package location;

import android.os.Messenger;

import com.melvetor.bg.location.LocationClientOption;

/**
 * What LocationService asks of the location engine: one request per client Messenger.
 */
public interface LocationController {

    /**
     * False when locating cannot start (no permission, no provider); the client is then told 1007.
     */
    boolean startLocate(Messenger client, LocationClientOption option);

    /**
     * True when the client had a request that is now stopped.
     */
    boolean stopLocate(Messenger client);

    void destroy();
}
