package util.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * 将文件写至本地
     *
     * @param path 新的文件的绝对路径
     * @param data 要写入的数据
     */
    private static void writeFile(String path, byte[] data) throws IOException {
        // output starts as null so the finally block can run even if opening the stream throws.
        // closeQuietly skips a null stream.
        FileOutputStream output = null;
        try {
            File file = new File(path);

            if (!file.exists()) {
                ensureFileExists(file);
            }

            output = new FileOutputStream(new File(path));
            output.write(data);
            output.flush();
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * 安全的关闭输出输入流
     */
    public static void closeQuietly(Closeable stream) {
        // A null stream is ignored. Close errors are printed, not thrown, so they never replace an
        // exception from the caller's try block.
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
            file.createNewFile();
        }
    }

    /**
     * 替换文件的内容并删除旧的文件
     */
    public static boolean replaceFile(byte[] data, File oldFile) throws IOException {
        // The temp file sits next to the target with ".temp" appended. For example, "dir/p.apk" is
        // written as "dir/p.apk.temp".
        String newPath = oldFile.getPath() + ".temp";
        File newFile = new File(newPath);

        // 如果已经存在先删除掉
        if (newFile.exists()) {
            // A leftover temp file that cannot be deleted aborts with false before anything is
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
            // If the delete fails, false is returned and the new data stays only in the .temp
            // file.
            if (oldFile.delete()) {
                return newFile.renameTo(oldFile);
            }
            return false;
        }
        // 旧文件不存在或为空时直接重命名
        return newFile.renameTo(oldFile);
    }
}
