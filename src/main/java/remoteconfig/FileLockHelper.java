/*
 * Guards work across processes with an exclusive lock on a named file in the files directory for
 * SceneType.BASIC_SUPPORT. A caller takes the lock with createProcessLock, which blocks until it
 * is granted, or createProcessLockNotWait, which returns at once. isLocked then tells whether a
 * valid lock is held, and releaseLock frees it and closes the channel. One instance keeps a single
 * channel and lock in fields shared by these methods.
 */
package remoteconfig;

import android.app.XmgActivityThread;

import androidx.annotation.Nullable;

import app.storage4.StorageHelper;
import log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import xmg.mobilebase.sa.storage.SceneType;

/**
 * 基于文件锁的跨进程/线程加锁工具
 */
public class FileLockHelper {
    private final String fileName;
    @Nullable
    private FileChannel fileChannel = null;
    @Nullable
    private FileLock fileLock = null;


    public FileLockHelper(String fileName) {
        this.fileName = fileName;
    }

    public void createProcessLock() {
        File dir = StorageHelper.getFilesDir(XmgActivityThread.getApplication(), SceneType.BASIC_SUPPORT);
        try {
            // Opened in append mode, so taking the lock creates the file if needed and never
            // truncates its contents.
            fileChannel = new FileOutputStream(new File(dir, fileName), true).getChannel();
            // lock blocks until no other process holds the file; it throws instead if this JVM
            // already holds an overlapping lock, and the catch then closes the channel.
            this.fileLock = fileChannel.lock();
        } catch (Exception e) {
            Logger.e("RemoteConfig.FileLockHelper", "createProcessLock exception: ", e);
            closeQuietly(fileChannel);
        }
    }

    public void createProcessLockNotWait() {
        File dir = StorageHelper.getFilesDir(XmgActivityThread.getApplication(), SceneType.BASIC_SUPPORT);
        try {
            fileChannel = new FileOutputStream(new File(dir, fileName), true).getChannel();
            // tryLock returns null instead of waiting when another process holds the lock; the
            // channel then stays open until releaseLock closes it.
            this.fileLock = fileChannel.tryLock();
            if (null == fileLock || !fileLock.isValid()) {
                Logger.d("RemoteConfig.FileLockHelper", "createProcessLockNotWait file has locked: " + this.fileName);
            }
        } catch (Exception e) {
            Logger.e("RemoteConfig.FileLockHelper", "createProcessLockNotWait exception: ", e);
            closeQuietly(fileChannel);
        }
    }

    /**
     * Returns false only when release throws; the channel is closed either way, which also frees
     * any lock it still holds. With no lock taken, it just closes the channel and returns true.
     */
    public boolean releaseLock() {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
        } catch (Exception e) {
            Logger.e("RemoteConfig.FileLockHelper", "release lock failed", e);
            return false;
        } finally {
            closeQuietly(fileChannel);
        }
        return true;
    }

    /**
     * A null argument does nothing, and an IOException from close is swallowed.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * False when tryLock returned null and after releaseLock, since a released lock is no longer
     * valid.
     */
    public boolean isLocked() {
        return fileLock != null && fileLock.isValid();
    }
}
