package v4;

import android.net.Uri;

import java.io.File;

/**
 * One picture of a local scan test: its path, the decoded text, the decode cost in ms and whether
 * the text matched what was expected. The previous* fields hold the same picture's result from the
 * run before (previousMatched null when there was none).
 */
public class LocalScanItem {
    public final String filePath;
    public final Uri imageUri;
    public final String text;
    public final long cost;
    public final boolean matched;
    public String previousText;
    public long previousCost;
    public Boolean previousMatched;

    public LocalScanItem(String filePath, String text, long cost, boolean matched) {
        this.filePath = filePath;
        this.imageUri = filePath == null ? null : Uri.fromFile(new File(filePath));
        this.text = text;
        this.cost = cost;
        this.matched = matched;
    }

    public String getImagePath() {
        return filePath;
    }
}
