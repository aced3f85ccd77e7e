package xmg.mobilebase.sargeras;

/**
 * Stand-in for a media segment of the maker's prebuilt video editor SDK (sargeras). The SDK
 * probes the file with its native engine; without it a segment is not valid and reports no
 * bitrate or codec.
 */
public class XMSegment {
    private final int index;
    private final XMSegmentType type;
    private final String path;
    private final float startTime;
    private final float endTime;
    private float volume = 1.0f;

    public XMSegment(int index, XMSegmentType type, String path, float startTime, float endTime) {
        this.index = index;
        this.type = type;
        this.path = path;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public boolean isValid() {
        return false;
    }

    public long getBitrate() {
        return 0;
    }

    public boolean isHevc() {
        return false;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public enum XMSegmentType {
        XMSegmentTypeAV,
        XMSegmentTypeAudio
    }
}
