package xmg.mobilebase.basiccomponent.titan.jni;

/**
 * Stand-in for the long-link SDK's JNI entry TitanLogic. The SDK's native library is not in this
 * build, so, as on a device where it failed to load, no link logic runs; only the constants the
 * Java side reads are here. The main link host is this machine: nothing connects to it.
 */
public class TitanLogic {
    public static final String MAIN_LONG_LINK_HOST = "localhost";
}
