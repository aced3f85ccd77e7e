/*
 * Applies an incremental update package to a directory of old files, writing the results into a
 * new directory. Each public apply method opens the same package file three times through
 * buildInputStream, which decrypts it when asked. It walks the Brotli, 7z-style or standard zip
 * entries in lockstep and hands each entry to applyDiffEntry or, for ".zipdiff" entries, to
 * applyTalreNiaEntry and then buildNewFile. After each entry, recordMd5Expectation gathers the
 * expected MD5 data, which later entries use to skip rebuilding files that already match. The
 * fields oldFileLength and currentEntryName are shared mutable state that the catch blocks attach
 * to the exceptions they rethrow.
 */
package xmg.mobilebase.vita.patch.inner;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.callback2.CryptoListener;
import app.callback2.ResultCallback;
import app.exp.ExpConfigManager;
import log.Logger;

import util.AppUtil;
import util.StringUtils;
import util.StringFiles;
import util.Md5Utils;
import util.ZipPatchUtils;

import util.file.FileUtils;
import streams.StreamUtils;

import xmg.mobilebase.brotli.BrotliEntry;
import xmg.mobilebase.brotli.BrotliReader;
import xmg.mobilebase.bsdiff.BsDiffPatcher;
import xmg.mobilebase.sevenfaith.EntryInfo;
import xmg.mobilebase.sevenfaith.ZipEntryReader;
import xmg.mobilebase.sevenfaith.lzma.CorruptedInputException;
import xmg.mobilebase.vita.patch.exception.IllegalZipFormatException;
import xmg.mobilebase.vita.patch.exception.VitaPatchIOException;
import xmg.mobilebase.vita.patch.exception.VitaPatchSecureException;
import xmg.mobilebase.vita.patch.exception.ZipPatchException;

/**
 * Holds per-instance patch state that is not reset between apply calls, so one instance
 * accumulates MD5 data across runs; setPatchListener and setReporter should be called before
 * applying a package that may hold ".zipdiff" entries.
 */
public class VitaPatcher {
    private static final String TAG = "Vita.Patcher";
    /**
     * Length of the old file used by the most recent bsdiff entry, or 0 when that old file was
     * missing. It starts at -1 and keeps its previous value through ".zipdiff" entries, so error
     * reports may show the last bsdiff entry's length.
     */
    private long oldFileLength = -1L;
    private VitaCipher cipher;
    private CryptoListener listener;
    private ResultCallback reporter;
    /**
     * Name of the entry being processed, written before patching so the catch blocks in the apply
     * methods can report which entry failed.
     */
    private String currentEntryName;
    /**
     * When false, any ".zipdiff" entry fails with an exception instead of being patched.
     */
    private boolean apkPatchSupported;

    /**
     * Stays null until an entry whose output file ends with ".md5checker" has been written and
     * parsed, so MD5 skip checks only apply to entries that come after that entry in the package.
     */
    private Md5Checker md5Checker = null;
    /**
     * Only ever receives puts in this class, so it grows across all entries and all apply calls on
     * this instance, and getMd5PackMap exposes it to callers.
     */
    private Map<String, Md5Checker.Md5Pack> md5PackMap = new HashMap<>();

    public VitaPatcher(VitaCipher cipher, boolean apkPatchSupported) {
        this.cipher = cipher;
        this.apkPatchSupported = apkPatchSupported;
    }

    /**
     * open diff file and make decryption
     */
    private InputStream buildInputStream(File diffFile, int encryptionFlag, String passwordExpression) throws FileNotFoundException, VitaPatchSecureException {
        // A new file handle is opened on every call, so the three calls made by each apply method
        // give three independent read positions over the same file.
        InputStream in = new BufferedInputStream(new FileInputStream(diffFile));

        // 1: encrypted component
        if (encryptionFlag == 1) {
            // Only the value 1 turns on decryption; every other flag returns the plain buffered
            // stream unchanged.
            Logger.i(TAG, "handle encrypted component.");

            try {
                long start = System.currentTimeMillis();
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] normalSecureKey = cipher.getNormalSecureKey(passwordExpression);
                if (normalSecureKey == null || normalSecureKey.length <= 0) {
                    throw new VitaPatchSecureException("Empty normalSecureKey");
                }

                byte[] iv = new byte[16];
                IvParameterSpec ivSpec = new IvParameterSpec(iv);
                // Only the first 16 bytes of the derived key are used, which gives an AES-128 key
                // whatever length getNormalSecureKey returns.
                SecretKeySpec skeySpec = new SecretKeySpec(Arrays.copyOfRange(normalSecureKey, 0, 16), "AES");
                c.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

                in = new CipherInputStream(in, c);

                if (this.listener != null) {
                    this.listener.onDecrypt(System.currentTimeMillis() - start);
                }
            } catch (Exception e) {
                // The underlying file stream is closed here because the caller never receives it
                // on failure; every setup error, including the empty-key case, surfaces as
                // VitaPatchSecureException.
                Logger.e(TAG, "buildInput failed, IOException " + e.getMessage(), e);
                AppUtil.closeQuietly(in);
                throw new VitaPatchSecureException(e.getMessage());
            }
        }
        return in;
    }

    /**
     * 记录文件对应的MD5值，用以对比
     */
    private void recordMd5Expectation(File newFile, String entryName) throws IOException {
        // A null newFile comes from buildNewFile or applyDiffEntry when an already-matching file
        // was found and the flow-control switch is off; nothing is recorded for that entry.
        if (newFile == null) return;

        // 检查过程
        if (newFile.getName().endsWith(".md5checker")) {
            // The checker file's JSON replaces any earlier checker, but a null parse result leaves
            // the previous one in place.
            String checkerStr = StringFiles.readString(newFile);
            Md5Checker checker = AppUtil.fromJson(new Gson(), checkerStr, Md5Checker.class);
            if (checker != null) {
                md5Checker = checker;
            }
        }

        DiffPath diffPath = null;

        if (entryName.endsWith(".diff") || entryName.endsWith(".zipdiff")) {
            // differ file
            diffPath = new DiffPath(entryName);

            // Only same-name diffs such as "lib/a.so_a.so.diff" are recorded; they are keyed by
            // the relative path "lib/a.so", which matches the ".new" suffix applied in
            // buildNewFile and applyDiffEntry. The stored value is null when no checker is loaded
            // or it has no pack for that key.
            if (AppUtil.isEqual(diffPath.oldName, diffPath.newName)) {
                // .diff == .new, 需要建立file.new映射
                String key;
                if (AppUtil.isEmpty(diffPath.dirPath)) {
                    key = diffPath.newName;
                } else {
                    key = (diffPath.dirPath + File.separator + diffPath.newName);
                }
                md5PackMap.put(key, md5Checker != null && md5Checker.md5PackMap != null ? md5Checker.md5PackMap.get(key) : null);
            }
        }
    }

    /**
     * 构造新文件：差异文件通过补丁生成，非差异文件直接写入
     * 若新文件已存在且与期望的MD5一致，则按开关返回该文件或null
     */
    private File buildNewFile(byte[] diffFile, InputStream patchFile, String entryName, String oldPath, String newPath, int encryptionFlag) throws IOException, ZipPatchException {
        DiffPath diffPath;
        String newFilePath;
        File newFile;
        // Only the ".zipdiff" branch is reached from applyTalreNiaEntry, which passes a null byte
        // array; the bsdiff and copy branches need diffFile to hold the entry bytes.
        if (entryName.endsWith(".diff") || entryName.endsWith(".zipdiff")) {
            // differ file
            diffPath = new DiffPath(entryName);
            if ("".equals(diffPath.dirPath)) {

                newFilePath = newPath + File.separator + diffPath.newName;
            } else {
                newFilePath = (newPath + File.separator + diffPath.dirPath + File.separator + diffPath.newName);
            }

            // When old and new names match, writing to the plain name would overwrite a file the
            // patch may still need, so output goes to a sibling with a ".new" suffix.
            if (AppUtil.isEqual(diffPath.oldName, diffPath.newName)) {
                newFilePath += ".new";
            }

            newFile = new File(newFilePath);

            // Skip check: if the target already exists with the expected length and MD5, the patch
            // step is skipped entirely. Any error during hashing is swallowed, and patching then
            // proceeds as normal.
            if (md5Checker != null && newFile.exists()) {
                try {
                    // The lookup key is the relative "dir/newName" form for ".new" outputs but the
                    // full output path otherwise, so only ".new" outputs match keys in the form
                    // recordMd5Expectation stores.
                    String key = newFilePath.endsWith(".new") ? ("".equals(diffPath.dirPath)) ? diffPath.newName : diffPath.dirPath + File.separator + diffPath.newName : newFilePath;
                    Md5Checker.Md5Pack expectedPack = md5Checker != null && md5Checker.md5PackMap != null ? md5Checker.md5PackMap.get(key) : null;
                    if (expectedPack != null && expectedPack.length == newFile.length() && AppUtil.isEqual(expectedPack.md5, Md5Utils.getFileMd5(newFile))) {
                        // The flow-control switch, defaulting to true, decides whether a matching
                        // file is returned for MD5 recording or null is returned so nothing is
                        // recorded.
                        if (ExpConfigManager.getInstance().isFlowControl("ab_vita_patch_skip_old_file_5890", true)) {
                            return newFile;
                        } else {
                            return null;
                        }
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

            // The old file is resolved under oldPath with the same relative directory as the
            // entry, using oldName from DiffPath.
            String oldFilePath = oldPath + File.separator + diffPath.dirPath + File.separator + diffPath.oldName;
            if (entryName.endsWith(".zipdiff")) {
                if (!apkPatchSupported) {
                    throw new IllegalArgumentException("apk patch is not support");
                }
                // ZipPatchUtils reads the patch from the stream and writes newFilePath itself; any
                // nonzero return code becomes a fatal ZipPatchException flagged as available.
                int rc = ZipPatchUtils.patch(oldFilePath, patchFile, newFilePath);
                Logger.i(TAG, "processPatch apk patch result: " + rc + " newFilePath： " + newFilePath + " oldPath： " + oldPath);
                if (rc != 0) {
                    boolean isFatal = true;
                    boolean isAvailable = true;
                    throw new ZipPatchException("zip patch failed", rc, isFatal, isAvailable);
                }
                newFile = new File(newFilePath);
            } else {
                File oldFile = new File(oldFilePath);
                if (!oldFile.exists()) {
                    // Recording 0 before throwing lets the error report distinguish a missing old
                    // file from the -1 initial value.
                    oldFileLength = 0;
                    throw new FileNotFoundException();
                }

                oldFileLength = oldFile.length();
                FileInputStream oldIn = null;
                try {
                    oldIn = new FileInputStream(oldFile);
                    // The whole old file and the whole diff are held in memory here, and the
                    // patched bytes are then handed to FileUtils.replaceFile to write the target.
                    byte[] newBytes = BsDiffPatcher.patch(StreamUtils.readBytes(oldIn), diffFile, "BSP_DIFF");
                    FileUtils.replaceFile(newBytes, newFile);
                } finally {
                    AppUtil.closeQuietly(oldIn);
                }
            }
        } else {
            // copy file
            newFile = new File(newPath + File.separator + (entryName));
            FileUtils.replaceFile(diffFile, newFile);
        }
        return newFile;
    }

    /**
     * 以流的方式应用单个条目：差异文件打补丁，非差异文件直接写入
     */
    private File applyDiffEntry(InputStream diffFile, InputStream extraFile, InputStream thirdFile, String entryName, String oldPath, String newPath, int encryptionFlag) throws IOException, ZipPatchException {
        DiffPath diffPath;
        String newFilePath;

        File newFile;

        // Streaming counterpart of buildNewFile: the output path, the ".new" rule and the MD5 skip
        // check work the same way, but bsdiff reads three streams and writes straight to the
        // output file.
        if (entryName.endsWith(".diff") || entryName.endsWith(".zipdiff")) {
            // differ file
            diffPath = new DiffPath(entryName);
            if ("".equals(diffPath.dirPath)) {
                newFilePath = (newPath + File.separator + diffPath.newName);
            } else {
                newFilePath = (newPath + File.separator + diffPath.dirPath + File.separator + diffPath.newName);
            }
            if (AppUtil.isEqual(diffPath.oldName, diffPath.newName)) {
                newFilePath += ".new";
            }

            newFile = new File(newFilePath);
            if (md5Checker != null && newFile.exists()) {
                try {
                    String key = newFilePath.endsWith(".new") ? ("".equals(diffPath.dirPath)) ? diffPath.newName : diffPath.dirPath + File.separator + diffPath.newName : newFilePath;
                    Md5Checker.Md5Pack expectedPack = md5Checker != null && md5Checker.md5PackMap != null ? md5Checker.md5PackMap.get(key) : null;
                    if (expectedPack != null && expectedPack.length == newFile.length() && AppUtil.isEqual(expectedPack.md5, Md5Utils.getFileMd5(newFile))) {
                        if (ExpConfigManager.getInstance().isFlowControl("ab_vita_patch_skip_old_file_5890", true)) {
                            return newFile;
                        } else {
                            return null;
                        }
                    }
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
            }

            String oldFilePath = oldPath + File.separator + diffPath.dirPath + File.separator + diffPath.oldName;
            if (entryName.endsWith(".zipdiff")) {
                if (!apkPatchSupported) {
                    throw new IllegalArgumentException("apk patch is not support");
                }
                // For ".zipdiff" entries only the first stream is used; this branch is reached
                // only if applyDiffEntry receives a ".zipdiff" name, since the apply loops send
                // those entries to applyTalreNiaEntry.
                int rc = ZipPatchUtils.patch(oldFilePath, diffFile, newFilePath);
                Logger.i(TAG, "processPatch apk patch result: " + rc + " newFilePath： " + newFilePath + " oldPath： " + oldPath);
                if (rc != 0) {
                    boolean isFatal = true;
                    boolean isAvailable = true;
                    throw new ZipPatchException("zip patch failed", rc, isFatal, isAvailable);
                }
                newFile = new File(newFilePath);
            } else {
                File oldFile = new File(oldFilePath);
                if (!oldFile.exists()) {
                    oldFileLength = 0;
                    throw new FileNotFoundException();
                }

                oldFileLength = oldFile.length();
                FileOutputStream newOut = null;
                FileInputStream oldIn = null;
                try {
                    // The output file is created first, presumably so parent directories exist,
                    // and is then truncated by the FileOutputStream opened next.
                    if (!newFile.exists()) {
                        FileUtils.createFile(newFile);
                    }
                    newOut = new FileOutputStream(newFile);
                    oldIn = new FileInputStream(oldFile);
                    // The three readers positioned at this same entry are passed as separate
                    // inputs, so patchStream can consume different parts of the entry without
                    // buffering it whole.
                    BsDiffPatcher.patchStream(oldIn, diffFile, extraFile, thirdFile, newOut, oldFile, "BSP_DIFF");
                } finally {
                    AppUtil.closeQuietly(newOut);
                    AppUtil.closeQuietly(oldIn);
                }
            }
        } else {
            // copy file
            newFile = new File(newPath + File.separator + (entryName));

            // The copy goes through a temp file so that a failed read does not leave a partly
            // written target.
            writeStreamToFile(diffFile, newFile);
        }
        return newFile;

    }

    /**
     * 以流的方式写入文件：先写入临时文件，再替换目标文件
     */
    private void writeStreamToFile(InputStream inputStream, File newFile) throws IOException {
        // Null input is reported as IOException so the apply methods wrap it like any other I/O
        // failure.
        if (inputStream == null || newFile == null) {
            throw new IOException("in or newFile is null");
        }

        String tmpFileName = newFile.getPath() + ".temp";
        File tempFile = new File(tmpFileName);
        // A temp file left by an earlier failed run must be removed first; if deletion fails the
        // method stops rather than appending to stale data.
        if (tempFile.exists()) {
            if (!tempFile.delete()) {
                throw new IOException("Fail to delete stale temp file");
            }
        }
        FileOutputStream fileOutputStream = null;
        try {
            File tempFile2 = new File(tmpFileName);
            if (!tempFile2.exists()) {
                FileUtils.createFile(tempFile2);
            }
            fileOutputStream = new FileOutputStream(tempFile2);
            byte[] buffer = new byte[1024];
            while (true) {
                // The loop reads until -1; for ZipInputStream that marks the end of the current
                // entry, so only this entry's bytes are copied.
                int len = inputStream.read(buffer);
                if (len == -1)
                    break;
                fileOutputStream.write(buffer, 0, len);
            }
            fileOutputStream.flush();
        } finally {
            FileUtils.closeQuietly(fileOutputStream);
        }
        // check file haven't writen
        if (!tempFile.exists()) {
            throw new IOException("Fail to write patched temp file");
        }

        boolean renamed = false;
        // An absent or empty target is simply replaced by renaming; otherwise the old target must
        // be deleted first. If that delete fails, renamed stays false and the method throws.
        if (!newFile.exists() || newFile.length() <= 0) {
            renamed = tempFile.renameTo(newFile);
        } else if (newFile.delete()) {
            renamed = tempFile.renameTo(newFile);
        }
        if (!renamed) {
            throw new IOException("Fail to rename patched temp file");
        }
    }

    // Patch zip or apk file
    private File applyTalreNiaEntry(InputStream diffFile, String entryName, String oldPath, String newPath, int encryptionFlag) throws IOException, ZipPatchException {
        // Order of checks: an unsupported configuration yields a non-fatal exception, while a
        // missing native patch capability yields a fatal one with isAvailable false.
        boolean isAvailable = ZipPatchUtils.isAvailable();
        Logger.i(TAG, "talreNia isTalreNiaAvailable: " + isAvailable);
        if (!apkPatchSupported) {
            throw new ZipPatchException("zip patch is not support", -1, false, isAvailable);
        }
        if (!isAvailable) {
            throw new ZipPatchException("zip patch unAvailable", -1, true, false);
        }
        // differ file
        return buildNewFile(null, diffFile, entryName, oldPath, newPath, encryptionFlag);
    }

    /**
     * Applies a Brotli-packed update package. Per-entry failures are converted as follows: corrupt
     * compressed data becomes IllegalZipFormatException, a zip patch failure gets the entry name
     * and old length attached, and other I/O errors are wrapped with the same context.
     */
    public void applyBrPatch(String oldPath, String diffPath, String newPath, int encryptionFlag, String passwordExpression) throws FileNotFoundException, IllegalZipFormatException, VitaPatchIOException, VitaPatchSecureException, ZipPatchException {
        BrotliReader diffInput = null;
        BrotliReader oldInput = null;
        BrotliReader newInput = null;

        File diffFile = new File(diffPath);

        // An empty package is treated the same as a missing one.
        if (!diffFile.exists() || diffFile.length() <= 0) {
            throw new FileNotFoundException("br diff not found");
        }

        if (oldPath == null || newPath == null) {
            throw new IllegalArgumentException("oldPath or newPath can not be null");
        }

        try {
            // 三个流读取同一个差异文件，并同步前进
            diffInput = new BrotliReader(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            oldInput = new BrotliReader(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            newInput = new BrotliReader(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            long start = System.currentTimeMillis();
            // The loop ends when the diff reader returns null; the other two readers are advanced
            // once per entry so all three stay on the same entry.
            while (true) {
                BrotliEntry nextEntry = diffInput.nextEntry();
                if (nextEntry == null) {
                    break;
                }

                String entryName = nextEntry.getName();
                oldInput.nextEntry();
                newInput.nextEntry();
                if (!nextEntry.isDirectory()) { // not a directory
                    // Entry names containing "../" are skipped so that no output is written
                    // outside newPath or read outside oldPath.
                    if (entryName.contains("../")) continue;

                    currentEntryName = entryName;
                    File newFile = null;
                    if (entryName.endsWith(".zipdiff")) {
                        // The reporter is dereferenced without a null check, so setReporter must
                        // have been called before any package containing a ".zipdiff" entry is
                        // applied.
                        this.reporter.deliverResult(1, entryName);
                        newFile = applyTalreNiaEntry(diffInput, entryName, oldPath, newPath, encryptionFlag);
                    } else {
                        newFile = applyDiffEntry(diffInput, oldInput, newInput, entryName, oldPath, newPath, encryptionFlag);
                    }
                    // Recording runs after each written entry, so a ".md5checker" entry takes
                    // effect for the skip checks of all later entries.
                    recordMd5Expectation(newFile, entryName);
                }

            }
            // The reported time covers the whole entry loop, including patching and file writes,
            // not only decompression.
            if (this.listener != null) {
                this.listener.onDecompress(System.currentTimeMillis() - start);
            }
        } catch (CorruptedInputException e) {
            Logger.e(TAG, "applyBrPatchMemOpt failed, CorruptedInputException " + e.getMessage(), e);
            throw new IllegalZipFormatException();
        } catch (ZipPatchException e) {
            Logger.e(TAG, "applyBrPatchMemOpt failed, ZipPatchException " + e.getMessage(), e);
            e.setFileInfo(currentEntryName, oldFileLength);
            throw e;
        } catch (IOException e) {
            Logger.e(TAG, "applyBrPatchMemOpt failed, IOException " + e.getMessage(), e);
            throw new VitaPatchIOException(e, currentEntryName, oldFileLength, encryptionFlag, passwordExpression);
        } finally {
            AppUtil.closeQuietly(diffInput);
            AppUtil.closeQuietly(oldInput);
            AppUtil.closeQuietly(newInput);
        }
    }

    /**
     * Same flow as applyBrPatch but over 7z-style entries read through ZipEntryReader, with the
     * same lockstep readers, the same skip rules and the same error mapping.
     */
    public void apply7zPatch(String oldPath, String diffPath, String newPath, int encryptionFlag, String passwordExpression) throws FileNotFoundException, IllegalZipFormatException, VitaPatchIOException, VitaPatchSecureException, ZipPatchException {
        ZipEntryReader diffZip = null;
        ZipEntryReader oldZip = null;
        ZipEntryReader newZip = null;

        File diffFile = new File(diffPath);

        if (!diffFile.exists() || diffFile.length() <= 0) {
            throw new FileNotFoundException("7z diff not found");
        }

        if (oldPath == null || newPath == null) {
            throw new IllegalArgumentException("oldPath or newPath can not be null");
        }

        try {
            diffZip = new ZipEntryReader(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            oldZip = new ZipEntryReader(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            newZip = new ZipEntryReader(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            long start = System.currentTimeMillis();
            while (true) {
                EntryInfo nextEntry = diffZip.nextEntry();
                if (nextEntry == null) {
                    break;
                }

                String entryName = nextEntry.getName();
                oldZip.nextEntry();
                newZip.nextEntry();
                if (!nextEntry.isDirectory()) {
                    if (entryName.contains("../")) continue;

                    currentEntryName = entryName;
                    File newFile = null;
                    if (entryName.endsWith(".zipdiff")) {
                        this.reporter.deliverResult(1, entryName);
                        newFile = applyTalreNiaEntry(diffZip, entryName, oldPath, newPath, encryptionFlag);
                    } else {
                        newFile = applyDiffEntry(diffZip, oldZip, newZip, entryName, oldPath, newPath, encryptionFlag);
                    }
                    recordMd5Expectation(newFile, entryName);
                }

            }
            if (this.listener != null) {
                this.listener.onDecompress(System.currentTimeMillis() - start);
            }
        } catch (CorruptedInputException e) {
            Logger.e(TAG, "applyTalreNia failed, CorruptedInputException " + e.getMessage(), e);
            throw new IllegalZipFormatException();
        } catch (ZipPatchException e) {
            Logger.e(TAG, "applyTalreNia failed, ZipPatchException " + e.getMessage(), e);
            e.setFileInfo(currentEntryName, oldFileLength);
            throw e;
        } catch (IOException e) {
            Logger.e(TAG, "applyTalreNia failed, IOException " + e.getMessage(), e);
            throw new VitaPatchIOException(e, currentEntryName, oldFileLength, encryptionFlag, passwordExpression);
        } finally {
            AppUtil.closeQuietly(diffZip);
            AppUtil.closeQuietly(oldZip);
            AppUtil.closeQuietly(newZip);
        }
    }

    /**
     * 开始补丁过程
     */
    public void applyTalreNia(String oldPath, String diffPath, String newPath, int encryptionFlag, String passwordExpression) throws FileNotFoundException, VitaPatchIOException, VitaPatchSecureException, ZipPatchException {
        // Same flow over a standard zip package read with ZipInputStream. Unlike the other two, it
        // does not check oldPath and newPath for null, and it has no CorruptedInputException
        // mapping.
        ZipInputStream diffZip = null;
        ZipInputStream oldZip = null;
        ZipInputStream newZip = null;

        File diffFile = new File(diffPath);

        if (!diffFile.exists() || diffFile.length() <= 0) {
            throw new FileNotFoundException("zip diff not found");
        }

        try {
            // The timer starts before the streams are opened here, so onDecompress also includes
            // stream setup, unlike in the other two methods.
            long start = System.currentTimeMillis();
            diffZip = new ZipInputStream(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            oldZip = new ZipInputStream(buildInputStream(diffFile, encryptionFlag, passwordExpression));
            newZip = new ZipInputStream(buildInputStream(diffFile, encryptionFlag, passwordExpression));

            while (true) {
                ZipEntry nextEntry = diffZip.getNextEntry();
                if (nextEntry == null) {
                    break;
                }

                String entryName = nextEntry.getName();
                oldZip.getNextEntry();
                newZip.getNextEntry();
                if (!nextEntry.isDirectory()) {
                    if (entryName.contains("../")) continue;

                    currentEntryName = entryName;
                    File newFile = null;
                    if (entryName.endsWith(".zipdiff")) {
                        this.reporter.deliverResult(1, entryName);
                        newFile = applyTalreNiaEntry(diffZip, entryName, oldPath, newPath, encryptionFlag);
                    } else {
                        newFile = applyDiffEntry(diffZip, oldZip, newZip, entryName, oldPath, newPath, encryptionFlag);
                    }
                    recordMd5Expectation(newFile, entryName);
                }

            }
            if (this.listener != null) {
                this.listener.onDecompress(System.currentTimeMillis() - start);
            }
        } catch (ZipPatchException e) {
            Logger.e(TAG, "applyTalreNiaMemOpt failed, ZipPatchException " + e.getMessage(), e);
            e.setFileInfo(currentEntryName, oldFileLength);
            throw e;
        } catch (IOException e) {
            Logger.e(TAG, "applyTalreNiaMemOpt failed, ZipPatchException " + e.getMessage(), e);
            throw new VitaPatchIOException(e, currentEntryName, oldFileLength, encryptionFlag, passwordExpression);
        } finally {
            AppUtil.closeQuietly(diffZip);
            AppUtil.closeQuietly(oldZip);
            AppUtil.closeQuietly(newZip);
        }
    }

    /**
     * Splits a diff entry name of the form "dir/<old>_<new>.diff", where the old and new names
     * take equal halves of the base name around a one-character separator. Fields stay null for
     * empty names or names without a diff suffix.
     */
    static class DiffPath {
        String baseName;
        String fileName;
        String oldName;
        String newName;
        String dirPath;

        DiffPath(String name) {
            if (!StringUtils.isEmpty(name)) {
                if (name.endsWith(".diff") || name.endsWith(".zipdiff")) {
                    // With no separator, lastIndexOf returns -1, so the whole name becomes
                    // fileName and dirPath stays "".
                    this.fileName = name.substring(name.lastIndexOf(File.separator) + 1);
                    this.dirPath = "";
                    if (name.lastIndexOf(File.separator) >= 0) {
                        this.dirPath = name.substring(0, name.lastIndexOf(File.separator));
                    }
                    // Cuts at the last dot, which removes only the ".diff" or ".zipdiff" suffix;
                    // for example, "lib/a.so_a.so.diff" gives the base "a.so_a.so".
                    baseName = fileName.substring(0, fileName.lastIndexOf("."));
                    // For "a.so_a.so" (length 9), 9/2 = 4 gives oldName "a.so", and the next line
                    // starts at index 5, skipping the "_" to give newName "a.so". A base of even
                    // length would not split symmetrically.
                    this.oldName = baseName.substring(0, baseName.length() / 2);
                    this.newName = baseName.substring(baseName.length() / 2 + 1);
                }
            }
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later additions and any changes they
     * make affect this instance.
     */
    public Map<String, Md5Checker.Md5Pack> getMd5PackMap() {
        return this.md5PackMap;
    }

    /**
     * Optional: with a null listener, the timing callbacks are skipped.
     */
    public void setPatchListener(CryptoListener listener) {
        this.listener = listener;
    }

    public void setReporter(ResultCallback reporter) {
        this.reporter = reporter;
    }
}
