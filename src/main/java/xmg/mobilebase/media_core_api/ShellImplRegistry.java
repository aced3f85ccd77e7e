/*
 * Static slots with no synchronization. Each shell's createImpl calls newInstance on its slot, so
 * a registered class needs an accessible no-argument constructor.
 */
package xmg.mobilebase.media_core_api;

/**
 * Implementation classes set by the host; the shells instantiate them reflectively.
 */
public class ShellImplRegistry {

    /**
     * A shell whose earlier calls found this slot empty still reads it again on its next call.
     */
    public static Class<? extends AVCommon> avCommonImplClass;

    public static Class<Object> implClass;

    public static Class<? extends MediaPlayer2> mediaImplClass;

    public static Class<? extends TimeStampProvider> timeStampImplClass;

    public static Class<? extends ExpService> expImplClass;

    public static Class<? extends ReportService> reportImplClass;

    public static Class<? extends FlowControl> flowControlImplClass;

    public static Class<? extends HorizonCompat> horizonImplClass;

}
