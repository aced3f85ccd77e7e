/*
 * Provides mutual exclusion between processes through file locks on files in an app-private
 * directory, which differs between production and test environments. A caller gets a (channel,
 * lock) pair from either a blocking or a non-blocking call, and later hands that same pair to
 * releaseProcessLock, which releases the lock and closes the channel. A null pair means no lock is
 * held.
 */
package remoteconfig;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import log.Logger;
import xmg.mobilebase.arch.foundation.Foundation;
import app.io2.IoUtils;

public class ProcessLockInfoUtil {
    private static final String TAG = "RemoteConfig.ProcessLockInfoUtil";
    private static final String TEMP_REMOTE_CONFIG_DIR = "remote_config_temp";
    private static final String TEMP_REMOTE_CONFIG_DIR_TEST = "remote_config_temp_test";

    /**
     * Blocks in FileChannel.lock() until no other process holds the file, and returns null if
     * opening or locking throws. A second overlapping lock taken from this same process throws
     * OverlappingFileLockException, which is caught here and also yields null.
     */
    public static Pair<FileChannel, FileLock> createProcessLock(String fileName) {
        String baseName = Foundation.instance().environment().isProd() ? TEMP_REMOTE_CONFIG_DIR
                : TEMP_REMOTE_CONFIG_DIR_TEST;
        File lockDir = Foundation.instance().app().getDir(baseName, Context.MODE_PRIVATE);
        FileChannel dest = null;
        Pair<FileChannel, FileLock> fileLockPair = null;
        try {
            // Append mode opens or creates the file without truncating it; only the file's lock is
            // used, never its content.
            dest = new FileOutputStream(new File(lockDir, fileName), true).getChannel();
            fileLockPair = new Pair<>(dest, dest.lock());
        } catch (Exception e) {
            Logger.e(TAG, "createProcessLock exception: ", e);
        } finally {
            // 加锁成功时通道需保持打开，直到释放锁
            if (fileLockPair == null) {
                IoUtils.closeQuietly(dest);
            }
        }
        return fileLockPair;
    }

    /**
     * 获取文件锁，获取失败或者异常返回null
     */
    public static Pair<FileChannel, FileLock> createProcessLockNotWait(String fileName) {
        String baseName = Foundation.instance().environment().isProd() ? TEMP_REMOTE_CONFIG_DIR
                : TEMP_REMOTE_CONFIG_DIR_TEST;
        File lockDir = Foundation.instance().app().getDir(baseName, Context.MODE_PRIVATE);
        FileChannel dest = null;
        Pair<FileChannel, FileLock> fileLockPair = null;
        try {
            dest = new FileOutputStream(new File(lockDir, fileName), true).getChannel();
            // tryLock returns null at once when another process holds the lock, so this path never
            // waits.
            FileLock fileLock = dest.tryLock();
            if (fileLock != null && fileLock.isValid()) {
                fileLockPair = new Pair<>(dest, fileLock);
            } else {
                Logger.d(TAG, "createProcessLockNotWait file has locked: " + fileName);
            }
        } catch (Exception e) {
            Logger.e(TAG, "createProcessLockNotWait exception: ", e);
        } finally {
            // 加锁成功时通道需保持打开，直到释放锁
            if (fileLockPair == null) {
                IoUtils.closeQuietly(dest);
            }
        }
        return fileLockPair;
    }

    /**
     * Returns false for a null pair or a failed release. For any non-null pair the channel is
     * closed, and closing the channel also drops any lock still held on it.
     */
    public static boolean releaseProcessLock(Pair<FileChannel, FileLock> fileLockPair) {
        if (fileLockPair == null) {
            return false;
        }
        try {
            if (fileLockPair.second != null) {
                ((FileLock) fileLockPair.second).release();
            }
        } catch (Exception e) {
            Logger.e(TAG, "release lock failed", e);
            return false;
        } finally {
            // 这里的代码必须放到 finally 里确保执行，否则上面释放锁失败之后，直接return不再关闭FileChannel，这一步泄漏也会导致下次无法对同一个文件加锁
            IoUtils.closeQuietly(fileLockPair.first);
        }
        return true;
    }

    /**
     * A false flag leaves the lock held and returns false.
     */
    public static boolean releaseProcessLockIf(boolean flag, Pair<FileChannel, FileLock> fileLockPair) {
        if (flag) {
            return releaseProcessLock(fileLockPair);
        } else {
            return false;
        }
    }
}
