package com.melvetor.bg.mbasic.goldfinger.util;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.annotation.Nullable;

import com.melvetor.bg.mbasic.goldfinger.BgAccessibilityService;
import com.melvetor.bg.mbasic.goldfinger.GoldFinger;
import com.melvetor.bg.mbasic.logger.Log;

import java.util.Collections;
import java.util.List;

/**
 * Steps of the keep-alive assistant on the window in front, through BgAccessibilityService.
 */
public final class ActionUtils {
    private static final String TAG = "GoldFinger_Action";

    /**
     * Scrolling stops after this many pages without a match.
     */
    private static final int MAX_SCROLLS = 10;

    private ActionUtils() {
    }

    @Nullable
    private static AccessibilityNodeInfo root() {
        BgAccessibilityService service = BgAccessibilityService.getInstance();
        return service == null ? null : service.getRootInActiveWindow();
    }

    /**
     * The first node showing exactly the given text, or null.
     */
    @Nullable
    private static AccessibilityNodeInfo findText(AccessibilityNodeInfo root, String text) {
        List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
        if (nodes == null) {
            return null;
        }
        for (AccessibilityNodeInfo node : nodes) {
            if (node.getText() != null && text.contentEquals(node.getText())) {
                return node;
            }
        }
        return null;
    }

    @Nullable
    private static AccessibilityNodeInfo findScrollable(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        if (node.isScrollable()) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findScrollable(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Nullable
    private static AccessibilityNodeInfo findCheckable(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        if (node.isCheckable()) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findCheckable(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Clicks the node, or the nearest clickable parent when the node itself is a plain label.
     */
    private static boolean click(AccessibilityNodeInfo node) {
        AccessibilityNodeInfo target = node;
        while (target != null && !target.isClickable()) {
            target = target.getParent();
        }
        return target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK);
    }

    /**
     * Looks for any of the texts on the screen, scrolling forward page by page until one shows
     * or the list ends.
     */
    @Nullable
    private static AccessibilityNodeInfo findAnyScroll(List<String> texts, long delayMs) {
        for (int page = 0; page <= MAX_SCROLLS; page++) {
            AccessibilityNodeInfo root = root();
            if (root == null) {
                Log.error(TAG, "accessibility service not connected");
                return null;
            }
            for (String text : texts) {
                AccessibilityNodeInfo node = findText(root, text);
                if (node != null) {
                    return node;
                }
            }
            AccessibilityNodeInfo list = findScrollable(root);
            if (list == null || !list.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                return null;
            }
            SystemClock.sleep(delayMs);
        }
        return null;
    }

    public static final class ClickUtils {
        private ClickUtils() {
        }

        /**
         * Clicks the first of the texts found on the screen (scrolling when needed).
         */
        public static boolean clickAnyScroll(List<String> texts) {
            AccessibilityNodeInfo node = findAnyScroll(texts, GoldFinger.delayMs);
            boolean clicked = node != null && click(node);
            Log.info(TAG, "clickAnyScroll %s -> %s", texts, clicked);
            if (clicked) {
                SystemClock.sleep(GoldFinger.delayMs);
            }
            return clicked;
        }

        /**
         * In a list of apps each with a switch (the launch manager), finds the row of appName and
         * sets its switch to checked; then clicks the first of confirmTexts a dialog shows, if any.
         *
         * @param switchViewId view id of the switch in the row, or null for the row's first
         *                     checkable view
         */
        public static boolean clickListWithSwitchHuawei(String appName, long delayMs, boolean checked,
                                                        @Nullable String switchViewId,
                                                        @Nullable List<String> confirmTexts) {
            AccessibilityNodeInfo label = findAnyScroll(Collections.singletonList(appName), delayMs);
            if (label == null) {
                Log.error(TAG, "app not in list: %s", appName);
                return false;
            }
            AccessibilityNodeInfo row = label;
            AccessibilityNodeInfo toggle = null;
            // the switch sits beside the name: look in the name's row, going up a few levels
            for (int level = 0; level < 3 && row != null && toggle == null; level++) {
                if (switchViewId != null) {
                    List<AccessibilityNodeInfo> byId = row.findAccessibilityNodeInfosByViewId(switchViewId);
                    toggle = byId == null || byId.isEmpty() ? null : byId.get(0);
                } else {
                    toggle = findCheckable(row);
                }
                if (toggle == null) {
                    row = row.getParent();
                }
            }
            if (toggle == null) {
                Log.error(TAG, "no switch in row of %s", appName);
                return false;
            }
            if (toggle.isChecked() != checked && !click(toggle)) {
                return false;
            }
            SystemClock.sleep(delayMs);
            if (confirmTexts != null && !confirmTexts.isEmpty()) {
                clickAnyScroll(confirmTexts);
            }
            return true;
        }
    }
}
