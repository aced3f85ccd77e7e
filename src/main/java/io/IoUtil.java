/*
 * Byte-stream and file helpers: copying a stream through a fixed buffer, reading a stream fully
 * into memory, creating a file with its parent directories, and replacing a file's content.
 * Replacement writes a sibling ".temp" file and renames it over the original. closeQuietly lets
 * the write path close its stream in a finally block without hiding the exception that caused the
 * exit.
 */
package io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import androidx.annotation.NonNull;

public class IoUtil {
    /**
     * FileOutputStream truncates any existing content, so the file ends up holding exactly
     * content.
     */
    private static void writeBytesToFile(String filePath, @NonNull byte[] content) throws IOException {
        FileOutputStream fos = null;
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                ensureFileExists(file);
            }
            fos = new FileOutputStream(new File(filePath));
            fos.write(content);
            fos.flush();

        } finally {
            closeQuietly(fos);

        }
    }

    /**
     * A null argument is ignored, and a close failure is only printed, so a finally block does not
     * replace the exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Neither stream is closed. A long count keeps totals above 2 GB correct. For example, 20000
     * bytes with an 8192 buffer take at least three reads: 8192, 8192 and 3616.
     */
    public static long copyStream(InputStream input, OutputStream output,
                                  int buffersize) throws IOException {
        if (buffersize < 1) {
            throw new IllegalArgumentException("buffersize must be bigger than 0");
        }
        if (input == null || output == null) {
            throw new IllegalArgumentException("input or output is null");
        }
        byte[] buffer = new byte[buffersize];
        long count = 0l;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        output.flush();
        return count;
    }

    public static void ensureFileExists(@NonNull File file) throws IOException {
        if (!file.exists()) {
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            file.createNewFile();
        }
    }

    /**
     * Returns false if a leftover temp file cannot be deleted, the original cannot be deleted, or
     * the rename fails. It throws if the temp file is missing after writing.
     */
    public static boolean replaceFileContent(@NonNull byte[] content, @NonNull File sourceFile) throws IOException {
        //1: write to tmp file 2: override
        String targetFilePath = sourceFile.getPath();
        String tempFilePath = targetFilePath + ".temp";
        File tempFile = new File(tempFilePath);
        if (tempFile.exists() && !tempFile.delete()) {
            return false;
        }
        writeBytesToFile(tempFilePath, content);
        if (!tempFile.exists()) {
            throw new IOException("Fail to write patched temp file");
        }

        // Only an existing, non-empty original is deleted before the rename. A missing or empty
        // one goes straight to renameTo.
        if (sourceFile.exists() && sourceFile.length() > 0L) {
            if (sourceFile.delete()) {
                return tempFile.renameTo(sourceFile);
            }
            return false;
        }
        return tempFile.renameTo(sourceFile);

    }

    /**
     * The whole stream is buffered in memory and left open for the caller to close.
     */
    public static byte[] readAllBytes(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStreamDefault(stream, out);
        return out.toByteArray();
    }

    public static long copyStreamDefault(InputStream input, OutputStream output)
            throws IOException {
        return copyStream(input, output, 8192);
    }
}
