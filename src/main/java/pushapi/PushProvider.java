package pushapi;

import com.melvetor.bg.mbasic.push.base.ChannelType;

import java.util.Set;

import pushchannel.PushConfig;

/**
 * What the app gives the push module at init: which vendor channels to use, their configuration,
 * and how to create its notification channels.
 */
public interface PushProvider {

    ChannelInitializer getChannelInitializer();

    /**
     * True: only the device vendor's default channel is used, whatever getChannelTypes says.
     */
    boolean isDefaultChannelOnly();

    Set<ChannelType> getChannelTypes();

    PushConfig getConfig();

    /**
     * Creates the app's notification channels (Android 8 and later).
     */
    interface ChannelInitializer {
        void initChannels();
    }
}
