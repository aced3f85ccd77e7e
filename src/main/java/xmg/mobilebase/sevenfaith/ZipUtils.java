/*
 * Unpacks zip data into a directory in two ways, through ZipEntryReader or through a
 * ZipInputStream, and gzips byte arrays. Both unpacking paths skip names containing "../", then
 * check with canonical paths in isInsideDir that the target lies under the output directory before
 * writing.
 */
package xmg.mobilebase.sevenfaith;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import util.file.FileUtils;
import streams.StreamUtils;

public class ZipUtils {

    public static void extractAll(InputStream inputStream, String outPutDir) throws IOException {
        ZipEntryReader reader = null;
        try {
            reader = new ZipEntryReader(inputStream);
            EntryInfo entry;
            // Directory entries and names with "../" are skipped, so only file entries are
            // written, each through FileUtils.replaceFile.
            while ((entry = reader.nextEntry()) != null) {
                if (isUnsafeEntry(entry)) {
                    continue;
                }

                File extract = new File(outPutDir + File.separator + entry.getName());
                if (!isInsideDir(extract, outPutDir)) {
                    continue;
                }

                byte[] data = StreamUtils.readBytes(reader);

                FileUtils.replaceFile(data, extract);
            }
        } finally {
            // Runs on every exit, so the reader is closed even when an entry fails; the exception
            // still propagates.
            FileUtils.closeQuietly(reader);
        }
    }

    private static boolean isUnsafeEntry(EntryInfo entry) {
        return entry.isDirectory() || (entry.getName() != null && entry.getName().contains("../"));
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, so the prefix test compares real
     * locations. Example: dir "/data/out" and entry "a/b.txt" give "/data/out/a/b.txt", which
     * starts with "/data/out/" and passes.
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir + File.separator).getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator in the prefix keeps "/data/outside/x" from matching base "/data/out"; the
        // endsWith test covers a base that already ends with a separator, such as the root "/".
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    public static void extractZipStream(ZipInputStream zin, String dirPath) throws IOException {
        FileOutputStream fout = null;

        File localDir = new File(dirPath);
        // If the directory cannot be created, the method returns without reading any entry.
        if (!localDir.exists()) {
            if (!localDir.mkdirs()) {
                return;
            }
        }

        ZipEntry zipEntry = zin.getNextEntry();
        while (zipEntry != null) {
            String entryName = zipEntry.getName();
            // 路径之中有"../"的条目有安全隐患, 跳过
            if (entryName.contains("../")) {
                zipEntry = zin.getNextEntry();
                continue;
            }

            File localIndexFile = new File(dirPath + File.separator + entryName);
            if (!isInsideDir(localIndexFile, dirPath)) {
                zipEntry = zin.getNextEntry();
                continue;
            }
            if (zipEntry.isDirectory()) {
                if (!localIndexFile.exists()) {
                    localIndexFile.mkdirs();
                }
                zipEntry = zin.getNextEntry();
                continue;
            }

            String localFilePath = localIndexFile.getAbsolutePath();
            // The parent folder is cut at the last separator of the absolute path, since a file
            // entry may arrive before, or without, its directory entry.
            int lastSlashIndex = localFilePath.lastIndexOf(File.separator);
            String localFileDir = localFilePath.substring(0, lastSlashIndex);
            File localFileDirFile = new File(localFileDir);
            if (!localFileDirFile.exists()) {
                localFileDirFile.mkdirs();
            }

            try {
                fout = new FileOutputStream(localIndexFile);

                StreamUtils.copy(zin, fout);
            } finally {
                // Closed per entry in finally so a failed copy leaves no file handle open; zin
                // itself stays open for the caller.
                StreamUtils.close(fout);
            }

            zin.closeEntry();

            zipEntry = zin.getNextEntry();
        }

        zin.closeEntry();
    }

    /**
     * Gzip of data (the report bodies sent with Content-Encoding gzip); null for null data or when
     * compressing fails.
     */
    public static byte[] compress(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 16);
        // Try-with-resources closes gzip before toByteArray, which writes the gzip trailer;
        // reading out inside the block would miss it. The initial size is only a buffer estimate.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        } catch (IOException e) {
            return null;
        }
        return out.toByteArray();
    }
}
