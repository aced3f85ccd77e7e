/*
 * Describes notification channels, each with an id, a string-resource title, an optional
 * description, an optional raw sound name and an importance level. The constructors chain from
 * short to full form, so both constants declared here get IMPORTANCE_HIGH, no description and no
 * sound. Getters turn resource ids into text through ResourceUtil at call time, and importance
 * decides whether a channel counts as silent and whether it shows a badge.
 */
package com.melvetor.bg.push;

import android.app.NotificationManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.StringRes;

import com.melvetor.bg.R;
import com.melvetor.bg.base.util.ResourceUtil;

import app.config6.AppContext;

public enum NotificationChannelEnum {

    SYSTEM_DEFAULT_SOUND("system_default_sound", R.string.system_sound_channel_title),
    TMS("tms", R.string.tms_channel_title);

    private String channelId;

    private int importance;

    @StringRes
    private int channelName;

    @StringRes
    private int channelDesc;

    private String sound;

    NotificationChannelEnum(String channelId, @StringRes int channelName) {
        // The two-argument form passes 0 as the description, which getChannelDesc treats as unset.
        this(channelId, channelName, 0);
    }

    public String getChannelDesc() {
        // 0 marks an unset description and yields an empty string instead of a resource lookup.
        if (channelDesc == 0) {
            return "";
        }
        return ResourceUtil.getStringById(channelDesc);
    }

    public Uri getSound() {
        // An empty sound name means no custom sound, so null is returned.
        if (TextUtils.isEmpty(sound)) {
            return null;
        }
        return Uri.parse("android.resource://" + AppContext.getContext().getPackageName() + "/raw/" + sound);
    }

    NotificationChannelEnum(String channelId, @StringRes int channelName, @StringRes int channelDesc) {
        // Defaults importance to IMPORTANCE_HIGH and sound to empty, so getSound returns null for
        // channels built this way.
        this(channelId, NotificationManager.IMPORTANCE_HIGH, channelName, channelDesc, "");
    }

    NotificationChannelEnum(String channelId, int importance, int channelName, int channelDesc, String sound) {
        this.channelId = channelId;
        this.importance = importance;
        this.channelName = channelName;
        this.channelDesc = channelDesc;
        this.sound = sound;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return ResourceUtil.getStringById(channelName);
    }

    public int getImportance() {
        return importance;
    }

    public boolean isSilentChannel() {
        // 3 is NotificationManager.IMPORTANCE_DEFAULT, so LOW, MIN and NONE count as silent and
        // HIGH does not.
        return this.importance < 3;
    }

    public boolean showBadge() {
        // Badges are shown for exactly the channels that are not silent.
        return !isSilentChannel();
    }
}
