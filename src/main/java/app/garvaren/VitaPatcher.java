/*
 * Applies an update patch in three ordered steps and then swaps the resulting files into place. A
 * fresh inner patcher is configured with the cipher, the MD5 setting, the optional listener and
 * the reporter. It writes the patched output and hands back a map of file names, and that map
 * drives the later steps. For each name, the old file under the patch path is backed up or
 * deleted, but only when a sibling with the '.new' suffix exists. Only afterwards is each '.new'
 * file renamed onto the original name. A failed rename or delete throws and leaves later names
 * untouched.
 */
package app.garvaren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;

import app.callback2.CryptoListener;
import app.callback2.ResultCallback;

import log.Logger;

import xmg.mobilebase.vita.patch.exception.IllegalZipFormatException;
import xmg.mobilebase.vita.patch.exception.VitaPatchIOException;
import xmg.mobilebase.vita.patch.exception.VitaPatchSecureException;
import xmg.mobilebase.vita.patch.exception.ZipPatchException;
import xmg.mobilebase.vita.patch.inner.Md5Checker;
import xmg.mobilebase.vita.patch.inner.VitaCipher;

public class VitaPatcher {

    private VitaCipher cipher;
    /**
     * Filled by runStep1 from the inner patcher. Its keys are file names resolved against the
     * patch path. When it is null or empty, steps two and three do nothing.
     */
    private Map<String, Md5Checker.Md5Pack> md5Packs;
    private boolean verifyMd5;
    private ResultCallback config;

    @Nullable
    private CryptoListener listener;

    /**
     * When null, old files are deleted instead of being moved aside.
     */
    @Nullable
    private File backupDir;

    public VitaPatcher(VitaCipher cipher, @NonNull File backupDir, boolean verifyMd5) {
        this.cipher = cipher;
        this.verifyMd5 = verifyMd5;
        this.backupDir = backupDir;
    }

    private void runPatch(final String oldApkPath, final String newApkPath, final String patchPath
            , int uncompressedZipSize, final String workDir, final String patchVersion) throws Exception {

        // Must run first because it fills md5Packs, which the removal and install steps read.
        // Removal must come before install, because install throws if an old file is still
        // present.
        runStep1(oldApkPath, newApkPath, patchPath, uncompressedZipSize, workDir, patchVersion);

        removeOldFiles(patchPath);

        installNewFiles(patchPath);
    }


    private void runStep1(final String oldApkPath,final String newApkPath, final String patchPath, int uncompressedZipSize,
                          final String workDir, final String version) throws FileNotFoundException, IllegalZipFormatException, VitaPatchIOException, VitaPatchSecureException, ZipPatchException {
        Logger.i("Vita.GarvaRen", "[GarvaRen] Step-1");

        xmg.mobilebase.vita.patch.inner.VitaPatcher vitaPatcher =
                new xmg.mobilebase.vita.patch.inner.VitaPatcher(cipher, this.verifyMd5);
        if (listener != null) {
            vitaPatcher.setPatchListener(listener);
        }
        vitaPatcher.setReporter(this.config);
        // Chooses the patch format from the version string: 'br' and '7z' pick their own apply
        // methods, and any other value, null included, falls through to applyTalreNia.
        if ("br".equals(version)) {
            vitaPatcher.applyBrPatch(oldApkPath, newApkPath, patchPath,  uncompressedZipSize, workDir);
        } else if ("7z".equals(version)) {
            vitaPatcher.apply7zPatch(oldApkPath, newApkPath, patchPath, uncompressedZipSize, workDir);
        } else {
            vitaPatcher.applyTalreNia(oldApkPath, newApkPath, patchPath, uncompressedZipSize, workDir);
        }
        md5Packs = vitaPatcher.getMd5PackMap();
    }


    private void removeOldFiles(final String destPath) throws Exception {
        Logger.i("Vita.GarvaRen", "[GarvaRen] Step-2");
        if (md5Packs != null && md5Packs.size() > 0) {
            for (String fileName : md5Packs.keySet()) {
                File oldFile = new File(destPath, fileName);
                File newFile = new File(destPath, fileName + ".new");
                // Only names with both an old file and a '.new' replacement are touched; a name
                // with no '.new' file keeps its old file.
                if (newFile.exists() && oldFile.exists()) {
                    if (backupDir != null) {
                        // The millisecond suffix keeps repeated backups of one name apart, e.g.
                        // 'x.so' becomes 'x.so_<millis>' inside backupDir.
                        File backup = new File(backupDir, oldFile.getName()
                                + "_" + System.currentTimeMillis());
                        boolean ret = oldFile.renameTo(backup);
                        if (!ret) {
                            throw new Exception("rename file failed!");
                        }
                    } else {
                        boolean ret = oldFile.delete();
                        if (!ret) {
                            throw new Exception("Delete file failed!");
                        }
                    }

                }
            }
        }
    }


    private void installNewFiles(final String destPath) throws Exception {
        Logger.i("Vita.GarvaRen", "[GarvaRen] Step-3");
        if (md5Packs != null && md5Packs.size() > 0) {
            for (String fileName : md5Packs.keySet()) {
                File oldFile = new File(destPath, fileName);
                File newFile = new File(destPath, fileName + ".new");
                // A '.new' file is moved only onto a free name; if the old file survived step two,
                // the whole install aborts.
                if (newFile.exists()) {
                    if (oldFile.exists()) {
                        throw new Exception("File should be deleted but not!");
                    }
                    boolean ret = newFile.renameTo(oldFile);
                    if (!ret) {
                        throw new Exception("Delete file failed!");
                    }
                }
            }
        }

    }


    public void patch(String oldApkPath, String newApkPath, String patchPath, int uncompressedZipSize,
                      String workDir, String version) throws Exception {
        runPatch(oldApkPath, newApkPath, patchPath, uncompressedZipSize, workDir, version);

    }

    public void setListener(CryptoListener listener) {
        this.listener = listener;
    }

    public void setConfig(ResultCallback reporter) {
        this.config = reporter;
    }

}
