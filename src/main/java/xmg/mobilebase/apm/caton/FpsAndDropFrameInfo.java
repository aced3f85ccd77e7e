/*
 * Public data holder, kept by @Keep, carrying a page's fps samples, a drop-frame map keyed by
 * integer, the scroll type and a class name.
 */
package xmg.mobilebase.apm.caton;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

@Keep
public class FpsAndDropFrameInfo {

    /**
     * fps info
     */
    @NonNull
    public List<Integer> fps;
    /**
     * drop frame info.
     */
    @NonNull
    public Map<Integer, Integer> dropFrame;

    /**
     * page url
     */
    @NonNull
    public String pageUrl;

    /**
     * scroll type
     */
    @NonNull
    public String scrollType;

    @NonNull
    public String className;

    public FpsAndDropFrameInfo(String pageUrl, List<Integer> fps, Map<Integer, Integer> dropFrame, String scrollType,
                        String className) {
        this.fps = fps;
        this.dropFrame = dropFrame;
        this.scrollType = scrollType;
        // Null page url and class name become empty strings; fps, dropFrame and scrollType are
        // stored as passed, without that check.
        this.pageUrl = pageUrl == null ? "" : pageUrl;
        this.className = className == null ? "" : className;
    }
}
