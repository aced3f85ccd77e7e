/*
 * Sends device locations to the Flutter side on the default channel of a MessageChannelHolder. One
 * process-wide instance is reached through getInstance. initChannel must supply a BinaryMessenger
 * first; until then every send returns false. Each message is a map whose "key" entry marks it as
 * a timing location and whose "value" entry carries the location bean as JSON.
 */
package app.flutter;

import com.melvetor.bg.flutterplugin.message.bean.FlutterMessageLocationBean;
import com.melvetor.bg.location.Location;
import com.melvetor.bg.mbasic.logger.Log;
import com.google.gson.Gson;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

public class TimingLocationSender {

    private MessageChannelHolder channelHolder;

    /**
     * Returns true once send has been called, without waiting for any reply; a null location, a
     * missing channel or any exception gives false, and exceptions are also logged.
     */
    public boolean sendTimingLocation(Location location, boolean bizAct) {
        try {
            if (location == null || channelHolder == null) {
                return false;
            }
            FlutterMessageLocationBean flutterMessageLocationBean = new FlutterMessageLocationBean();
            flutterMessageLocationBean.latitude = location.getLatitude();
            flutterMessageLocationBean.longitude = location.getLongitude();
            flutterMessageLocationBean.isAutoDetect = bizAct;
            // The full Location is serialized too and nested as a JSON string inside the bean,
            // which is itself serialized for the value field.
            flutterMessageLocationBean.locationStr = new Gson().toJson(location);

            Map<String, String> reportMsg = new HashMap<>();
            reportMsg.put(MessageChannelHolder.keyName, MessageChannelHolder.timingLocationType);
            reportMsg.put(MessageChannelHolder.valueName, new Gson().toJson(flutterMessageLocationBean));
            channelHolder.getDefaultChannel().send(reportMsg);
            return true;
        } catch (Throwable throwable) {
            Log.e("MessageChannelManager", "sendTimingLocationMsg", throwable);
            return false;
        }
    }

    /**
     * A null messenger keeps the current holder; otherwise each call replaces it, so later sends
     * use a new channel.
     */
    public void initChannel(BinaryMessenger messenger) {
        if (messenger == null) {
            return;
        }
        channelHolder = new MessageChannelHolder(messenger);
    }

    private static class SingletonHolder {
        private static final TimingLocationSender instance = new TimingLocationSender();
    }
    public static TimingLocationSender getInstance() {
        return SingletonHolder.instance;
    }
    private TimingLocationSender() {
    }

}
