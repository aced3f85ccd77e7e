package xmg.mobilebase.putils;

import java.io.IOException;
import java.io.File;
import java.io.Closeable;
import android.os.StatFs;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

public class StringUtils {

    /**
     * More efficient implementation of String.replaceAll(). Areas of optimization are: - Using
     * StringBuilder preallocated to the exact size needed. - Using explicit
     * String.indexOf(String, int) to find matches. - Counting the matches first in the case that
     * {@code find} and {@code replacement} are not the same length. This implementation avoids
     * the Pattern/Matcher overhead.
     */
    @Nullable
    public static String replaceAll(@Nullable String origin, @Nullable String find,
                                    @Nullable String replacement) {
        // Null origin returns null. Null or empty find returns origin unchanged. A null
        // replacement deletes every match.
        if (origin == null) {
            return null;
        } else if (isEmpty(find)) {
            return origin;
        }
        if (replacement == null) {
            replacement = "";
        }

        int originLength = origin.length();
        int replLength = find.length();
        int replacementLength = replacement.length();
        int capacity;
        // Counts matches only when lengths differ, to size the builder exactly. For example,
        // "a-b-c" with "-" and "" gives count 2 and capacity 5 - 2 * (1 - 0) = 3.
        if (replLength != replacementLength) {
            int searchFrom = 0;
            int count = 0;
            while (true) {
                int index = origin.indexOf(find, searchFrom);
                if (index == -1) {
                    break;
                }
                count++;
                // Matches do not overlap: "aaa" with find "aa" replaces once, leaving the trailing
                // "a".
                searchFrom = index + replLength;
            }
            if (count == 0) {
                return origin;
            }
            capacity = originLength - count * (replLength - replacementLength);
        } else {
            capacity = originLength;
        }
        int start = 0;
        int end = origin.indexOf(find, start);
        if (end == -1) {
            // With equal lengths no counting pass ran, so this is where a no-match input returns
            // the same instance.
            return origin;
        }
        StringBuilder buf = new StringBuilder(capacity);
        while (end != -1) {
            buf.append(origin.substring(start, end)).append(replacement);
            start = end + replLength;
            end = origin.indexOf(find, start);
        }
        buf.append(origin.substring(start, originLength));
        return buf.toString();
    }

    public static String randomUuid() {
        // A 36-character UUID minus its four hyphens gives 32 characters.
        return replaceAll(UUID.randomUUID().toString(), "-", "");
    }

    @NonNull
    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns its argument unchanged. The callers pass names the code keeps hidden; they are not
     * decoded here.
     */
    public static String decode(String str) {
        return str;
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Free bytes of the app's data partition, or -1 when it cannot be read.
     */
    public static long getFreeSpace() {
        try {
            StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
            return statFs.getAvailableBytes();
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Path of file below dir, with "/" separators: "a/b.js" for dir/a/b.js; the absolute path
     * when file is not below dir.
     */
    @NonNull
    public static String getRelativePath(@NonNull File file, @NonNull File dir) {
        String path = file.getAbsolutePath();
        String base = dir.getAbsolutePath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        if (!path.startsWith(base)) {
            return path;
        }
        return path.substring(base.length()).replace(File.separatorChar, '/');
    }

    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
