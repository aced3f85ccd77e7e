// Stand-in for the native crash-capture SDK's tombstone reader (package pcrash; not served). It
// reads a tombstone in the Android text layout into a map: header lines "Key: 'value'", the
// "pid: P, tid: T, name: N  >>> process <<<" line (pid tid tname pname), the
// "signal S (..), code C (..), fault addr A" line (signal code "fault addr"), sections that start
// with a "name:" line (backtrace, registers, build id, java stacktrace, logcat, ...) up to a blank
// line, and everything after the first "--- --- ---" line as "other threads".
package pcrash;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TombstoneParser {

    private static final Pattern HEADER = Pattern.compile("^([A-Za-z][A-Za-z0-9 _]*?):\\s*'(.*)'\\s*$");
    private static final Pattern PID_LINE = Pattern.compile(
            "^pid:\\s*(\\d+),\\s*tid:\\s*(\\d+),\\s*name:\\s*(.*?)\\s*>>>\\s*(.*?)\\s*<<<\\s*$");
    private static final Pattern SIGNAL_LINE = Pattern.compile(
            "^signal\\s+(-?\\d+\\s*\\([^)]*\\)),\\s*code\\s+(-?\\d+\\s*\\([^)]*\\)),\\s*fault addr\\s+(\\S+).*$");
    private static final Pattern SECTION = Pattern.compile("^([a-z][a-z ]*):\\s*$");
    private static final String THREAD_SEPARATOR = "--- --- ---";

    private TombstoneParser() {
    }

    /**
     * Parses the tombstone file at logPath (when given) and then the emergency text (when given);
     * later keys replace earlier ones. Throws IOException when the file cannot be read.
     */
    public static Map<String, String> parse(String logPath, String emergency) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (logPath != null && logPath.length() > 0) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    new FileInputStream(new File(logPath)), StandardCharsets.UTF_8))) {
                parse(reader, map);
            }
        }
        if (emergency != null && emergency.length() > 0) {
            parse(new BufferedReader(new StringReader(emergency)), map);
        }
        return map;
    }

    private static void parse(BufferedReader reader, Map<String, String> map) throws IOException {
        String section = null;
        StringBuilder content = null;
        StringBuilder otherThreads = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (otherThreads != null) {
                otherThreads.append(line).append('\n');
                continue;
            }
            if (line.startsWith(THREAD_SEPARATOR)) {
                flush(map, section, content);
                section = null;
                otherThreads = new StringBuilder();
                continue;
            }
            if (section != null) {
                if (line.trim().isEmpty()) {
                    flush(map, section, content);
                    section = null;
                } else {
                    content.append(line).append('\n');
                }
                continue;
            }
            Matcher m = PID_LINE.matcher(line);
            if (m.matches()) {
                map.put("pid", m.group(1));
                map.put("tid", m.group(2));
                map.put("tname", m.group(3));
                map.put("pname", m.group(4));
                continue;
            }
            m = SIGNAL_LINE.matcher(line);
            if (m.matches()) {
                map.put("signal", m.group(1));
                map.put("code", m.group(2));
                map.put("fault addr", m.group(3));
                continue;
            }
            m = HEADER.matcher(line);
            if (m.matches()) {
                map.put(m.group(1).trim(), m.group(2));
                continue;
            }
            m = SECTION.matcher(line);
            if (m.matches()) {
                section = m.group(1).trim();
                content = new StringBuilder();
            }
        }
        flush(map, section, content);
        if (otherThreads != null && otherThreads.length() > 0) {
            map.put("other threads", otherThreads.toString());
        }
    }

    private static void flush(Map<String, String> map, String section, StringBuilder content) {
        if (section != null && content != null) {
            map.put(section, content.toString());
        }
    }
}
