package pushchannel;

import com.melvetor.bg.mbasic.push.base.ChannelType;
import com.melvetor.bg.mbasic.push.base.PushChannel;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The vendor push channels the app carries, one per type, and the listener they report to. Only
 * the Xiaomi channel is carried; other types have none.
 */
public final class PushChannelRegistry implements Iterable<PushChannel> {
    public static final PushChannelRegistry INSTANCE = new PushChannelRegistry();

    private final Map<ChannelType, PushChannel> channels = new LinkedHashMap<>();
    private volatile PushChannelListener listener;

    private PushChannelRegistry() {
        channels.put(ChannelType.XIAOMI, new XiaomiPushChannel(this));
    }

    /**
     * Null when the app carries no channel of that type.
     */
    public PushChannel getChannel(ChannelType type) {
        return channels.get(type);
    }

    public void setListener(PushChannelListener listener) {
        this.listener = listener;
    }

    PushChannelListener getListener() {
        return listener;
    }

    @Override
    public Iterator<PushChannel> iterator() {
        return channels.values().iterator();
    }
}
