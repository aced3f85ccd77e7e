package xmg.mobilebase.sargeras;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the composition of the maker's prebuilt video editor SDK (sargeras): the tracks an
 * edit is made of. Without the native engine it only holds them.
 */
public class XMComposition {
    private final List<XMTrack> tracks = new ArrayList<>();

    public void addTrack(XMTrack track) {
        tracks.add(track);
    }
}
