/*
 * Receives the string-typed PushResult reported for a given ChannelType.
 */
package push.channel;

import com.melvetor.bg.mbasic.push.base.ChannelType;

public interface PushChannelCallback {
    void onChannelResult(ChannelType channelType, PushResult<String> result);
}
