/*
 * Helpers that read a whole file or stream into a String and close streams without propagating
 * IOException. Errors are logged, never thrown.
 */
package almighty.util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import log.Logger;

public class FileUtils {

    public static void closeSafely(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exception) {
                Logger.errorFormat("Almighty.FileUtils", "closeSafely closeable %s IOException %s", closeable.toString(), exception);
            }
        }
    }

    /**
     * Returns "" when the file does not exist or cannot be opened. The stream opened here is
     * closed by readStream.
     */
    public static String readFile(String path) {
        String ret = "";
        File file = new File(path);
        if (file.exists()) {
            try {
                InputStream inputStream = new FileInputStream(path);
                ret = readStream(inputStream);
            } catch (FileNotFoundException e) {
                Logger.errorWithCause("Almighty.FileUtils", "readFromInputStream", e);
            }
        }
        return ret;
    }

    /**
     * Closes the stream in every case, even when readText fails.
     */
    public static String readStream(InputStream inputStream) {
        try {
            return readText(inputStream);
        } finally {
            closeSafely(inputStream);
        }
    }

    /**
     * Returns null for a null stream, but "" for an empty one. Every line, including the last,
     * gets a trailing "\n", so "a\nb" comes back as "a\nb\n". An IOException keeps the lines read
     * so far. Bytes are decoded with the platform default charset.
     */
    public static String readText(InputStream inputStream) {
        String currentLine = null;
        if (null == inputStream) {
            Logger.error("Almighty.FileUtils", "InputStream is null.");
            return currentLine;
        }
        BufferedReader brBufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sbStringBuilder = new StringBuilder();
        String sbLine = "\n";
        try {
            while ((currentLine = brBufferedReader.readLine()) != null) {
                sbStringBuilder.append(currentLine).append(sbLine);
            }
        } catch (IOException ie) {
            Logger.errorWithCause("Almighty.FileUtils", "readFromInputStream exception %s ", ie);
        }
        return sbStringBuilder.toString();
    }
}
