/*
 * Rebuilds a new zip from an old zip and a patch stream through the native apkpatch library, then
 * verifies the output. The library load in the static block gates every patch call. patch writes
 * the stream to a temporary file while collecting its headers, hands that file to ApkPatch, and
 * deletes it. It then compares the output's md5 with the new_file_md5 header. Results are integer
 * codes, with 0 meaning success.
 */
package app.talrenia;

import com.github.sisong.ApkPatch;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import log.Logger;
import app.config6.AppContext;
import app.io2.IoUtils;
import xmg.mobilebase.putils.Md5Utils;

/**
 * Patches an old zip file with a patch stream through the native apkpatch library
 * and checks the md5 of the result against the one stored in the patch headers.
 */
public class TalreNia {
    private static final String TAG = "TalreNia";

    /**
     * Set to true only when the static block loads the native library; if loading throws it stays
     * false, and patch then returns 14 without touching any file.
     */
    private static boolean soLoaded = false;

    static {
        try {
            System.loadLibrary("apkpatch");
            soLoaded = true;
            Logger.i(TAG, "load so zip patch success");
        } catch (Throwable e) {
            Logger.e(TAG, "load so zip patch error", e);
        }
    }

    /**
     * Builds a unique path under the cache's zip_diff directory, creating the directory when
     * absent; only the path is made here, named by a random UUID, and the file itself is not
     * created.
     */
    private static File createWorkFile() {
        final File tmpDir = new File(AppContext.getContext().getCacheDir(), "zip_diff");

        if (!tmpDir.exists()) {
            tmpDir.mkdirs();
        }
        return new File(tmpDir, UUID.randomUUID().toString());

    }

    public static boolean isAvailable() {
        Logger.logFormat(TAG, "isTalreNiaAvailable: %s", soLoaded);
        return soLoaded;
    }

    /**
     * @param inputFilePath          旧的 apk 文件（zip）
     * @param patchInputStream       补丁
     * @param outputFilePath         patch 结果 apk 文件
     * @param unzipFilePoolCapacity  解压时可使用的最大内存
     * @param tempUncompressFilePath 解压用的临时文件路径
     * @param threadNum              patch 使用的线程数
     * @return 0 表示成功，其他值为错误码
     */
    public static int patch(String inputFilePath, InputStream patchInputStream, String outputFilePath, long unzipFilePoolCapacity,
                            String tempUncompressFilePath, int threadNum) {
        Logger.logFormat(TAG, "patch, oldZip: %s, patchFile: %s, outNewZip: %s maxUncompressMemory: %s, tempUncompressFile: %s, threadNum: %s",
                inputFilePath, patchInputStream, outputFilePath, unzipFilePoolCapacity, tempUncompressFilePath, threadNum);
        if (!soLoaded) {
            Logger.d(TAG, "can not do patch now, because so did not load!");
            return 14;
        }

        File patchFile = null;
        try {
            // Holds the patch body apart from its headers, because ApkPatch takes the patch as a
            // path rather than a stream; failure to create it maps to 15.
            patchFile = File.createTempFile("real_", "_patch");
        } catch (Exception e) {
            Logger.e(TAG, "patch failed", e);
            return 15;
        }

        Map<String, String> patchHeaders = new HashMap<>();
        // Writes the patch stream into patchFile and fills patchHeaders; a false result deletes
        // the file and returns 16.
        final boolean extractResult = FileHeaderUtils.extractFile(patchInputStream, patchFile.getAbsolutePath(), patchHeaders);
        if (!extractResult) {
            // patch extract failed
            patchFile.delete();
            return 16;
        }
        String dstMd5 = patchHeaders.get("new_file_md5");

        // Any nonzero native result is returned unchanged, so callers see library codes alongside
        // this method's own codes 14 to 17.
        int err = ApkPatch.patch(inputFilePath, patchFile.getAbsolutePath(), outputFilePath, unzipFilePoolCapacity, tempUncompressFilePath, threadNum);
        // Deleted before err is checked, so the temporary patch is removed on both native success
        // and failure.
        patchFile.delete();
        if (err != 0) {
            // patch error
            Logger.logFormat(TAG, "patch result: %s", err);
            return err;
        }

        FileInputStream patchedFile = null;
        try {
            patchedFile = new FileInputStream(new File(outputFilePath));
            String patchedFileMd5 = Md5Utils.md5(patchedFile);
            // A missing new_file_md5 header counts as a mismatch; the comparison ignores case, so
            // a header digest in a different case still matches.
            if (dstMd5 == null || !dstMd5.equalsIgnoreCase(patchedFileMd5)) {
                // md5 check error
                return 17;
            }
        } catch (Exception e) {
            Logger.e(TAG, "zip patch exception", e);
            // md5 check error
            return 17;
        } finally {
            // Runs on every exit from the try, including the early mismatch return.
            IoUtils.closeQuietly(patchedFile);
        }

        return 0;
    }

    /**
     * 使用默认参数进行 patch
     */
    public static int patchWithDefaults(String inputFilePath, InputStream patchInputStream, String outputFilePath) {
        // Defaults are 8 * 1024 = 8192 for the uncompress memory capacity, a fresh UUID path from
        // createWorkFile as the temporary uncompress file, and 4 threads.
        return patch(inputFilePath, patchInputStream, outputFilePath, 8 * 1024, createWorkFile().getAbsolutePath(), 4);
    }
}
