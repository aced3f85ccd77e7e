/*
 * Shortens recorded call stacks for reporting. removeRecursion scans frame strings from the last
 * entry toward the first and keeps each item until one appears a third time. At that point
 * collectRecursionFrame takes the repeating block and isRecursionAt skips every further copy of
 * it, leaving a summary line in its place. removeDuplicateFrames caps each label at two
 * occurrences. The count map shared with collectRecursionFrame uses the value 3 to mark the end of
 * a block.
 */
package app.diagnostics2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.protocol.RecordItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StackUtils {

    /*
     * 从 startIndex 向前收集计数为 2 的帧，作为递归帧
     */
    @NonNull
    private static List<String> collectRecursionFrame(@NonNull List<String> itemList,
                                                      int startIndex,
                                                      @NonNull Map<String, Integer> itemCountMap) {
        // The frame grows downward from startIndex. If it reaches past index 0, the frame
        // collected so far is returned.
        List<String> ret = new ArrayList<>();

        int index = startIndex;
        while (index >= 0) {
            String item = itemList.get(index);
            int itemCount = getCountOrDefault(itemCountMap, item, 0);

            if (itemCount == 2) { // 计数为 2，视为递归帧，计数加到 3
                ret.add(item);

                itemCountMap.put(item, ++itemCount);
            } else if (itemCount == 3) { // 计数为 3，递归帧收集结束
                break;
            } else { // 不符合正常的递归模式，直接返回空
                ret.clear();
                break;
            }
            index--;
        }

        return ret;
    }

    /**
     * True when the items at startIndex, startIndex-1 and so on equal recursionFrame[0], [1] and
     * so on; a copy cut off at index 0 does not count.
     */
    private static boolean isRecursionAt(@NonNull List<String> itemList,
                                         int startIndex,
                                         @NonNull List<String> recursionFrame) {
        int offset = 0;
        while (offset < recursionFrame.size()) {
            int index = startIndex - offset;
            if (index < 0) {
                break;
            }
            String item = itemList.get(index);
            if (item.equals(recursionFrame.get(offset))) {
                offset++;
            } else {
                break;
            }
        }

        return offset == recursionFrame.size();
    }

    @NonNull
    public static List<String> removeRecursion(@Nullable List<String> itemList) {
        List<String> filteredItemList = new LinkedList<>();
        if (itemList == null || itemList.isEmpty()) {
            return filteredItemList;
        }

        ApmLog.log("Papm.StackUtils", "removeRecursion itemList size: " + itemList.size());

        Map<String, Integer> itemCountMap = new HashMap<>();
        int index = itemList.size() - 1;
        while (index >= 0) {
            String item = itemList.get(index);
            int itemCount = getCountOrDefault(itemCountMap, item, 0);

            if (itemCount < 2) { // 计数为 0 或 1，属于正常的计数情况
                itemCountMap.put(item, ++itemCount);

                filteredItemList.add(0, item);

                index--;
            } else { // 否则，极可能进入递归状态
                List<String> recursionFrame = collectRecursionFrame(itemList, index, itemCountMap);
                if (!recursionFrame.isEmpty()) {
                    StringBuilder buf = new StringBuilder();
                    buf.append("removeRecursion recursionFrame is:\n");
                    for (String s : recursionFrame) {
                        buf.append(s).append("\n");
                    }
                    ApmLog.log("Papm.StackUtils", buf.toString());

                    int recursionCount = 0;
                    // The frame was collected from index itself, so at least one copy matches.
                    // Each match moves index past one whole block.
                    while (isRecursionAt(itemList, index, recursionFrame)) {
                        recursionCount++;
                        index -= recursionFrame.size();
                    }

                    filteredItemList.add(0, String.format(".... %d more (%d StackTraceElements)",
                            recursionCount,
                            recursionFrame.size()));
                }

                // Counts restart after each block. When no frame was found, index does not move,
                // so the same item is read again with count 0 and kept.
                itemCountMap.clear();
            }
        }

        return filteredItemList;
    }

    /**
     * Keeps the first two frames with each label anywhere in the list and drops later ones,
     * preserving order; labels a,a,a,b yield a,a,b. Null or empty input is returned as is.
     */
    public static List<RecordItem> removeDuplicateFrames(@Nullable List<RecordItem> frames) {
        if (frames == null || frames.isEmpty()) {
            return frames;
        }

        Map<String, Integer> duplicateStackCount = new HashMap<>();
        List<RecordItem> filteredList = new ArrayList<>();
        for (RecordItem frame : frames) {
            if (!duplicateStackCount.containsKey(frame.label)) {
                duplicateStackCount.put(frame.label, 1);
            } else if (duplicateStackCount.get(frame.label) < 2) {
                duplicateStackCount.put(frame.label, duplicateStackCount.get(frame.label) + 1);
            } else {
                continue;
            }

            filteredList.add(frame);
        }

        return filteredList;
    }

    private static int getCountOrDefault(@NonNull Map<String, Integer> itemCountMap, String item, int defVal) {
        if (itemCountMap.containsKey(item)) {
            return itemCountMap.get(item);
        }

        return defVal;
    }
}
