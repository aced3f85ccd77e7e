/*
 * Describes a push channel setup: its channel types, PushConfig, result callback and an enabled
 * flag.
 */
package push.channel;

import com.melvetor.bg.mbasic.push.base.ChannelType;

import java.util.Set;

import pushchannel.PushConfig;

public interface PushChannelConfig {
    Set<ChannelType> getChannelTypes();
    PushConfig getConfig();
    PushChannelCallback getCallback();
    boolean isEnabled();
}
