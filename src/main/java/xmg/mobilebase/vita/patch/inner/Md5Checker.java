package xmg.mobilebase.vita.patch.inner;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * The md5 file of a component patch (JSON): for each patched file path, the md5 and length the
 * new file must have.
 */
@Keep
public class Md5Checker {
    public Map<String, Md5Pack> md5PackMap;

    @Keep
    public static class Md5Pack {
        public String md5;
        public long length;
    }
}
