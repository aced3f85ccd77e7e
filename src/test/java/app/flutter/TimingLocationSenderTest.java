/*
 * Checks that TimingLocationSender, once given a BinaryMessenger through initChannel, sends a
 * location fix to Dart on the app's message channel and sends nothing for a null fix. A Recorder
 * stands in for the Dart side and keeps each channel name and message buffer. The test decodes the
 * buffer with StandardMessageCodec and the "value" JSON with Gson. The sender is a singleton, so
 * each test installs its own Recorder before sending.
 */
package app.flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.melvetor.bg.flutterplugin.message.bean.FlutterMessageLocationBean;
import com.melvetor.bg.location.Location;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The timing-location message channel: a location fix reaches Dart on the app's message channel as
 * {key: "timing_location", value: JSON of the fix}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimingLocationSenderTest {

    @Test
    public void fixIsSentToDartOnTheMessageChannel() {
        Recorder dart = new Recorder();
        TimingLocationSender.getInstance().initChannel(dart);

        // The Location constructor takes longitude first: the bean later reads latitude 31.25 and
        // longitude 121.5. The true argument comes back as isAutoDetect.
        assertTrue(TimingLocationSender.getInstance().sendTimingLocation(new Location(121.5, 31.25), true));

        assertEquals(1, dart.messages.size());
        assertEquals("com.xunmeng.tms/flutter_message_channel", dart.channels.get(0));
        Map<?, ?> message = (Map<?, ?>) StandardMessageCodec.INSTANCE.decodeMessage(dart.messages.get(0));
        assertEquals("timing_location", message.get("key"));
        // The value is a JSON string, not a nested map, so it needs a second decode with Gson.
        FlutterMessageLocationBean bean = new Gson().fromJson((String) message.get("value"), FlutterMessageLocationBean.class);
        assertEquals(31.25, bean.latitude, 0);
        assertEquals(121.5, bean.longitude, 0);
        assertTrue(bean.isAutoDetect);
        // locationStr carries the whole fix as JSON of its own, so it is parsed again into a
        // Location.
        assertEquals(121.5, new Gson().fromJson(bean.locationStr, Location.class).getLongitude(), 0);
    }

    @Test
    public void noFixSendsNothing() {
        Recorder dart = new Recorder();
        TimingLocationSender.getInstance().initChannel(dart);

        // A null fix makes the sender return false, and the Recorder sees no message at all.
        assertFalse(TimingLocationSender.getInstance().sendTimingLocation(null, false));
        assertTrue(dart.messages.isEmpty());
    }

    /** The Dart side of the engine: keeps what the native side sends. */
    private static final class Recorder implements BinaryMessenger {
        final List<String> channels = new ArrayList<>();
        final List<ByteBuffer> messages = new ArrayList<>();

        @Override
        public TaskQueue makeBackgroundTaskQueue(TaskQueueOptions options) {
            return null;
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            // The two-argument send forwards here, so messages are recorded whichever overload the
            // sender uses.
            send(channel, message, null);
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            channels.add(channel);
            // After encoding, the buffer's position may sit at its end; rewinding lets the decoder
            // read the message from the start.
            message.rewind();
            messages.add(message);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
        }
    }
}
