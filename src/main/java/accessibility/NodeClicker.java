package accessibility;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.goldfinger.BgAccessibilityService;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.List;

/**
 * Clicks a node of the window in front by its text, through the keep-alive assistant's
 * accessibility service.
 */
public final class NodeClicker {
    private static final String TAG = "GoldFinger_Click";
    private static final long POLL_MS = 200;

    private NodeClicker() {
    }

    /**
     * Waits up to timeoutMs for a node showing exactly the text, then clicks it (or its nearest
     * clickable parent).
     *
     * @return whether the click was done
     */
    public static boolean clickNode(String text, long timeoutMs) {
        long deadline = SystemClock.elapsedRealtime() + timeoutMs;
        do {
            AccessibilityNodeInfo node = find(text);
            if (node != null) {
                AccessibilityNodeInfo target = node;
                while (target != null && !target.isClickable()) {
                    target = target.getParent();
                }
                boolean clicked = target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                Log.info(TAG, "click %s: %s", text, clicked);
                return clicked;
            }
            SystemClock.sleep(POLL_MS);
        } while (SystemClock.elapsedRealtime() < deadline);
        Log.error(TAG, "node not found: %s", text);
        return false;
    }

    @Nullable
    private static AccessibilityNodeInfo find(String text) {
        BgAccessibilityService service = BgAccessibilityService.getInstance();
        AccessibilityNodeInfo root = service == null ? null : service.getRootInActiveWindow();
        if (root == null) {
            return null;
        }
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
        if (nodes != null) {
            for (AccessibilityNodeInfo node : nodes) {
                if (node.getText() != null && text.contentEquals(node.getText())) {
                    return node;
                }
            }
        }
        return null;
    }
}
