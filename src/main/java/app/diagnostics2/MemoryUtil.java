/*
 * Builds a readable text report of this process's memory state for diagnostics. buildMemoryReport
 * gathers figures from ActivityManager, Debug.MemoryInfo, the native heap and the Java Runtime,
 * plus the memory stats map on API 23 and up. It then appends matching lines from
 * /proc/self/status and /proc/self/limits, read through readMatchingLines, and ends with
 * ActivityMemoryStats.dump(). Byte counts are formatted by formatBytes and kilobyte counts by
 * formatMemorySize, and no state is kept between calls.
 */
package app.diagnostics2;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.safe.SafeLongParser;

import xmg.mobilebase.apm.common.ApmLog;
import xmg.mobilebase.apm.common.protocol.ActivityMemoryStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemoryUtil {

  /**
   * Picks the largest unit whose threshold the value strictly exceeds, so exactly 1024 prints
   * "1024 bytes" and 1025 prints "1.00 KB".
   */
  public static String formatBytes(double bytes) {

    if (bytes > 1073741824) {
      // Truncates to whole megabytes before dividing, so 1610612736 bytes becomes 1536 MB and then
      // "1.50 GB".
      double gb = (int) (bytes / (1024 * 1024)) / 1024f;

      return String.format("%.2f GB", gb);

    } else if (bytes > 1024 * 1024) {
      // Truncates to whole kilobytes first, so 1572864 bytes becomes 1536 KB and then "1.50 MB".
      double mb = (int) (bytes / 1024) / 1024f;

      return String.format("%.2f MB", mb);

    } else if (bytes > 1024) {

      // Unlike the larger units, this branch keeps the fractional part before formatting.
      return String.format("%.2f KB", bytes / 1024);

    } else {

      return String.format("%d bytes", (int) bytes);
    }
  }

  /**
   * Null or empty input returns an empty string without parsing, and any other input is read as a
   * byte count.
   */
  public static String formatSizeString(String bs) {
    if (TextUtils.isEmpty(bs)) {
      return "";
    }
    long b = SafeLongParser.parseLong(bs);

    return formatBytes(b);
  }

  /**
   * Takes a value in kilobytes, the unit of the Debug.MemoryInfo PSS and dirty fields. For
   * example, 2048 gives "2.00 MB", while exactly 1024 gives "1024 KB".
   */
  public static String formatMemorySize(double kb) {
    if (kb > 1024 * 1024) {
      double gb = (int) (kb / 1024) / 1024f;

      return String.format("%.2f GB", gb);

    } else if (kb > 1024) {

      return String.format("%.2f MB", kb / 1024);

    } else {
      return String.format("%d KB", (int) kb);
    }
  }



  /**
   * Returns, in file order, each non-empty trimmed line that starts with any prefix, with each
   * line added at most once. A read failure is printed and the lines collected so far are
   * returned, so the result is never null.
   */
  @NonNull
  public static List<String> readMatchingLines(@NonNull String path, @NonNull String[] prefixes) {
    BufferedReader reader = null;
    List<String> result = new ArrayList<>();
    try {
      reader = new BufferedReader(new FileReader(path), 2048);

      String line;
      while ((line = reader.readLine()) != null) {
        if (TextUtils.isEmpty(line)) {
          continue;
        }

        // Trimming first lets lines with leading whitespace still match, and the stored line is
        // the trimmed one.
        line = line.trim();

        for (String prefix : prefixes) {
          if (line.startsWith(prefix)) {
            result.add(line);
            break;
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closing runs on both success and failure, and errors from close are ignored.
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ignored) {

        }
      }
    }

    return result;
  }


  /**
   * Any Throwable is logged and the report built up to that point is still returned, so a failing
   * source shortens the text instead of failing the caller.
   */
  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public static String buildMemoryReport(Context context) {
    int sdkVer = Build.VERSION.SDK_INT;
    StringBuilder sb = new StringBuilder(512);
    try {
      ActivityManager am = (ActivityManager) context.getSystemService(
          Context.ACTIVITY_SERVICE);

      ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
      am.getMemoryInfo(mi);
      sb.append("\ntotalMem：");
      sb.append(formatBytes(mi.totalMem));

      sb.append("\navailMem：");
      sb.append(formatBytes(mi.availMem));

      sb.append("\nthreshold：");
      sb.append(formatBytes(mi.threshold));

      sb.append("\nlowMemory：");
      sb.append(mi.lowMemory ? "yes" : "no");

      android.os.Debug.MemoryInfo debugMemoryInfo = new android.os.Debug.MemoryInfo();
      android.os.Debug.getMemoryInfo(debugMemoryInfo);
      sb.append("\nDebug MemoryInfo:");
      sb.append("\nTotalPss：");
      sb.append(formatMemorySize(debugMemoryInfo.getTotalPss()));

      sb.append("\ndalvikPss：");
      sb.append(formatMemorySize(debugMemoryInfo.dalvikPss));

      sb.append("\nnativePss：");
      sb.append(formatMemorySize(debugMemoryInfo.nativePss));

      sb.append("\notherPss：");
      sb.append(formatMemorySize(debugMemoryInfo.otherPss));

      sb.append("\ndalvikPrivateDirty：");
      sb.append(formatMemorySize(debugMemoryInfo.dalvikPrivateDirty));

      sb.append("\ndalvikSharedDirty：");
      sb.append(formatMemorySize(debugMemoryInfo.dalvikSharedDirty));

      sb.append("\nnativePrivateDirty：");
      sb.append(formatMemorySize(debugMemoryInfo.nativePrivateDirty));

      sb.append("\nnativeSharedDirty：");
      sb.append(formatMemorySize(debugMemoryInfo.nativeSharedDirty));

      sb.append("\notherPrivateDirty：");
      sb.append(formatMemorySize(debugMemoryInfo.otherPrivateDirty));

      sb.append("\notherSharedDirty：");
      sb.append(formatMemorySize(debugMemoryInfo.otherSharedDirty));

      sb.append("\nNativeHeapAllocatedSize：");
      // The native heap and Runtime figures are in bytes, so they use formatBytes rather than
      // formatMemorySize.
      sb.append(formatBytes(android.os.Debug.getNativeHeapAllocatedSize()));

      sb.append("\nNativeHeapSize：");
      sb.append(formatBytes(android.os.Debug.getNativeHeapSize()));

      sb.append("\nNativeHeapFreeSize：");
      sb.append(formatBytes(android.os.Debug.getNativeHeapFreeSize()));

      sb.append("\nRuntime.maxMemory：");
      sb.append(formatBytes(Runtime.getRuntime().maxMemory()));

      sb.append("\nRuntime.totalMemory：");
      sb.append(formatBytes(Runtime.getRuntime().totalMemory()));

      sb.append("\nRuntime.freeMemory：");
      sb.append(formatBytes(Runtime.getRuntime().freeMemory()));

      //api level >= 23
      if (sdkVer >= 23) {

        // getMemoryStats is only available from API 23, and its values are parsed as kilobyte
        // counts. A non-numeric value throws here, which ends the report at this point through the
        // catch.
        Map<String, String> memoryStats = debugMemoryInfo.getMemoryStats();
        if (memoryStats != null && !memoryStats.isEmpty()) {
          for (String key : memoryStats.keySet()) {

            sb.append("\n").append(key).append("：");
            sb.append(formatMemorySize(Double.parseDouble(memoryStats.get(key))));
          }
        }
      }

      // Matching is by prefix, so any status line that begins with one of these keys is included.
      final String[] interestStatusKey = new String[] {"VmSize", "VmPeak", "FDSize", "Threads"};

      List<String> matchedLines = readMatchingLines("/proc/self/status", interestStatusKey);

      for (String line : matchedLines) {
        sb.append("\n").append(line);
      }

      String[] limitKeys = new String[] {"Max open files"};
      List<String> list = readMatchingLines("/proc/self/limits", limitKeys);

      for (String line : list) {
        sb.append("\n").append(line);
      }

      sb.append("\n\nPageLibcMemInfo:\n");
      sb.append(ActivityMemoryStats.dump());

      sb.append("Native Leak Info:\n");

    } catch (Throwable e) {
      ApmLog.log("Papm.MemoryUtil", Log.getStackTraceString(e));
    }

    return sb.toString();
  }

}
