/*
 * Holds integer string resource ids for the push package as static final fields. The two
 * channel-title ids are assigned in the static initializer, and the others are set inline. The
 * private constructor prevents instances.
 */
package com.melvetor.bg.push;

public final class R$string {

    public static final int system_sound_channel_title;

    public static final int tms_channel_title;

    public static final int default_notification_content_text = 2131820664;

    public static final int default_notification_title = 2131820665;

    public static final int app_name = 2131820584;

    public static final int online_push_notification_tag = 2131820802;

    public static final int pass_through_notification_title_prefix = 2131820808;

    public static final int pass_through_notification_tag_format = 2131820807;

    static {
        system_sound_channel_title = 2131820875;
        tms_channel_title = 2131820887;
    }

    private R$string(){}
}
