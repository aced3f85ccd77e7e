/*
 * Loads font files as Typefaces into a process-wide static map. Each one is keyed by the name
 * FontParser reads, or by a generated number when the font has none. loadTypeface returns the key
 * that getTypeface later looks up.
 */
package font.cache;

import android.graphics.Typeface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import font.parser.FontParser;

public class FontCache {
    private static int nextId = -1;
    private static Map<String, Typeface> typefaces = new HashMap<>();

    public static String loadTypeface(String path) throws IOException {
        String key = FontParser.parse(new FileInputStream(path)).getName();
        // Fonts without a name get a generated numeric key
        if (key == null) {
            // nextId starts at -1, so the first unnamed font gets "0" and the next gets "1". Every
            // unnamed font therefore gets a new key and is always loaded.
            nextId++;
            key = String.valueOf(nextId);
        }
        // A second file whose font has the same name returns the existing key without loading that
        // file.
        if (typefaces.containsKey(key)) {
            return key;
        }
        typefaces.put(key, Typeface.createFromFile(new File(path)));
        return key;
    }

    @Nullable
    public static Typeface getTypeface(@NotNull String key) {
        // Returns null for a key that no call to loadTypeface has produced.
        return typefaces.get(key);
    }
}
