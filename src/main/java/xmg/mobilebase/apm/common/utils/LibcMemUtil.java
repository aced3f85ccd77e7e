/*
 * Declares a private native getLibcMem call that returns an empty LibcMemInfo holder, alongside
 * false isSupported and isLoaded flags, an empty LibcMemSource and a private constructor.
 */
package xmg.mobilebase.apm.common.utils;

public class LibcMemUtil {
    private boolean isSupported = false;
    private boolean isLoaded = false;
    private LibcMemSource memSource = new LibcMemSource() {
    };

    private native LibcMemUtil.LibcMemInfo getLibcMem();

    private LibcMemUtil(){
    }

    public interface LibcMemSource{
    }

    public static class LibcMemInfo{
    }
}
