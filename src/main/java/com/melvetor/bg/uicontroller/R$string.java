/*
 * String resource handles for the app name, calendar alarm texts, guide texts for the first days,
 * a lost-user notification and a network-error toast; pass one to a getString call on resources or
 * a Context to read the text.
 */
package com.melvetor.bg.uicontroller;

public final class R$string {
    public static final int app_name = 2131820584;
    /**
     * Alarm content keys exist for 1, 3, 7, 15 and 20 days; the title keys cover the same days
     * plus an extra _end title that has no matching content key.
     */
    public static final int launch_calendar_alarm_content_15_day = 2131820705;
    public static final int launch_calendar_alarm_content_1_day = 2131820706;
    public static final int launch_calendar_alarm_content_20_day = 2131820707;
    public static final int launch_calendar_alarm_content_3_day = 2131820708;
    public static final int launch_calendar_alarm_content_7_day = 2131820709;
    public static final int launch_calendar_alarm_title_15_day = 2131820710;
    public static final int launch_calendar_alarm_title_1_day = 2131820711;
    public static final int launch_calendar_alarm_title_20_day = 2131820712;
    public static final int launch_calendar_alarm_title_3_day = 2131820713;
    public static final int launch_calendar_alarm_title_7_day = 2131820714;
    public static final int launch_calendar_alarm_title_end = 2131820715;
    /**
     * Guide keys cover the first, second, third and fifth day only; there is no fourth-day key.
     */
    public static final int launch_guide_content_fifth_day = 2131820716;
    public static final int launch_guide_content_first_day = 2131820717;
    public static final int launch_guide_content_second_day = 2131820718;
    public static final int launch_guide_content_third_day = 2131820719;
    public static final int recall_lost_user_notification_content = 2131820825;
    public static final int uicontroller_toast_network_error = 2131820890;

    private R$string() {
    }
}
