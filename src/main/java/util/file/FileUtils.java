/*
 * Provides static file helpers built on one write path and one read path. writeFile creates
 * missing parent directories and then overwrites the target, and readStream drains a stream into a
 * byte array in 4 KB chunks. Most public read and write methods are thin aliases that funnel into
 * readBytes, readFile or writeBytes, turning an IOException into null or false. replaceFile writes
 * into a ".temp" sibling and renames it over the original. listFilePaths and delete recurse
 * through directories.
 */
package util.file;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    /**
     * 将文件写至本地
     *
     * @param path 新的文件的绝对路径
     * @param data 要写入的数据
     */
    private static void writeFile(String path, byte[] data) throws IOException {
        FileOutputStream output = null;
        try {
            File file = new File(path);

            // The file is created first, together with its parent directories, so that opening the
            // stream does not fail on a missing directory.
            if (!file.exists()) {
                ensureFileExists(file);
            }

            // FileOutputStream opens in overwrite mode, so any previous content is truncated
            // rather than appended to.
            output = new FileOutputStream(new File(path));
            output.write(data);
            output.flush();
        } finally {
            // Closes the stream even if write or flush throws; the IOException itself still
            // propagates to the caller.
            closeQuietly(output);
        }
    }

    /**
     * 安全的关闭输出输入流
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 确保文件已经存在
     */
    public static void ensureFileExists(File file) throws IOException {
        if (!file.exists()) {
            File dir = file.getParentFile();
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Creates an empty file only; callers such as writeFile then fill it.
            file.createNewFile();
        }
    }

    /**
     * 替换文件的内容并删除旧的文件
     */
    public static boolean replaceFile(byte[] data, File oldFile) throws IOException {
        // For example, an oldFile of /data/p.apk gets the sibling /data/p.apk.temp in the same
        // directory, so the later rename stays within one folder.
        String newPath = oldFile.getPath() + ".temp";
        File newFile = new File(newPath);

        // 如果已经存在先删除掉
        if (newFile.exists()) {
            // A leftover temp file that cannot be removed aborts the replace before anything is
            // written.
            if (!newFile.delete()) {
                return false;
            }
        }

        writeFile(newPath, data);

        if (!newFile.exists()) {
            throw new IOException("Fail to write patched temp file");
        }

        // 删除掉旧文件成功，直接改名为新文件；删除失败则返回 false
        if (oldFile.exists() && oldFile.length() > 0) {
            // When this returns false, the freshly written .temp file is left on disk.
            if (oldFile.delete()) {
                return newFile.renameTo(oldFile);
            }
            return false;
        }
        // 旧文件不存在或为空时直接重命名
        return newFile.renameTo(oldFile);
    }

    /**
     * 创建文件及其父目录
     */
    public static void createFile(File file) throws IOException {
        ensureFileExists(file);
    }

    /**
     * 读取文件的全部字节，失败返回 null
     */
    public static byte[] readBytes(File file) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            // readStream reads until end of stream; the finally block closes the file whether the
            // read succeeds or throws.
            return readStream(input);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * 以 UTF-8 读取文件内容，失败返回 null
     */
    public static String readFile(String path) {
        byte[] data = readBytes(new File(path));
        // A null from readBytes is passed through unchanged, so callers cannot tell a missing file
        // from an unreadable one.
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Alias of readFile.
     */
    public static String readString(String path) {
        return readFile(path);
    }

    /**
     * Alias of readFile that takes a File.
     */
    public static String readTextFile(File file) {
        return readFile(file.getPath());
    }

    /**
     * 读取 assets 中的文本，失败返回 null
     */
    public static String readAsset(Context context, String name) {
        InputStream input = null;
        try {
            input = context.getAssets().open(name);
            // The asset is decoded as UTF-8; a missing asset makes open throw, which yields null.
            return new String(readStream(input), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(input);
        }
    }

    /**
     * 覆盖写入字节，成功返回 true
     */
    public static boolean writeBytes(byte[] data, File file) {
        try {
            writeFile(file.getPath(), data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Alias of writeBytes.
     */
    public static boolean writeBytesToFile(byte[] data, File file) {
        return writeBytes(data, file);
    }

    /**
     * 以 UTF-8 覆盖写入文本，成功返回 true
     */
    public static boolean writeToFile(String content, File file) {
        // The text is encoded as UTF-8 before writing; the method returns false on an IOException.
        return writeBytes(content.getBytes(StandardCharsets.UTF_8), file);
    }

    /**
     * Alias of writeToFile; it overloads the private writeFile(String, byte[]) by parameter types.
     */
    public static boolean writeFile(String content, File file) {
        return writeToFile(content, file);
    }

    public static boolean writeStringToFile(String content, File file) {
        return writeToFile(content, file);
    }

    public static boolean saveToFile(String content, File file) {
        return writeToFile(content, file);
    }

    /**
     * 目录下所有文件（含子目录）的路径
     */
    public static List<String> listFilePaths(File dir) {
        List<String> paths = new ArrayList<>();
        // listFiles returns null when dir is not a directory or cannot be read, which leads to an
        // empty list.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Only regular files are collected; directories contribute their contents but
                    // not their own paths.
                    paths.addAll(listFilePaths(file));
                } else {
                    paths.add(file.getPath());
                }
            }
        }
        return paths;
    }

    public static boolean rename(String fromPath, String toPath) {
        return new File(fromPath).renameTo(new File(toPath));
    }

    /**
     * 删除文件或整个目录
     */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children are removed depth-first, because File.delete fails on a non-empty
                    // directory; their results are ignored, so only the top-level delete decides
                    // the return value.
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    private static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        // read may return fewer bytes than the buffer holds; for example, a 10000-byte file could
        // arrive as 4096, 4096 and 1808, and only len bytes are copied each time.
        while ((len = input.read(buffer)) != -1) {
            output.write(buffer, 0, len);
        }
        return output.toByteArray();
    }
}
