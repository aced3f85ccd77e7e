package xmg.mobilebase.sargeras;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a track of the maker's prebuilt video editor SDK (sargeras): its segments and
 * effects. Without the native engine it only holds them.
 */
public class XMTrack {
    private final XMTrackType type;
    private final int index;
    private final List<XMSegment> segments = new ArrayList<>();
    private final List<XMEffect> effects = new ArrayList<>();

    public XMTrack(XMTrackType type, int index) {
        this.type = type;
        this.index = index;
    }

    public void addSegment(XMSegment segment) {
        segments.add(segment);
    }

    public void addEffect(XMEffect effect) {
        effects.add(effect);
    }

    public enum XMTrackType {
        XMTrackTypeVideo,
        XMTrackTypeAudio
    }
}
