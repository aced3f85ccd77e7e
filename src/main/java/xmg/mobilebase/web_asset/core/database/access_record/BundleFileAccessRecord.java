/*
 * Room entity holding access statistics for one file inside a bundle, keyed by the bundle id and
 * file name. accessCount is the stored count, while newAccessCount collects increments in memory
 * that Room does not store; cleanAccessCount resets both to zero.
 */
package xmg.mobilebase.web_asset.core.database.access_record;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.util.Objects;

@Keep
@Entity(primaryKeys = {"bundleId", "fileName"})
public class BundleFileAccessRecord {

    @NonNull
    public String bundleId;

    @NonNull
    public String fileName;

    public long fileBytes;

    public long accessTime;

    public int accessCount;

    // Marked @Ignore, so Room neither writes nor reads it, and its value does not reach the
    // database through this field.
    @Ignore
    public int newAccessCount;

    public void increaseAccessCount() {
        newAccessCount++;
    }

    public void setAccessTime(long accessTime) {
        this.accessTime = accessTime;
    }

    public void cleanAccessCount(){
        accessCount = 0;
        newAccessCount = 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BundleFileAccessRecord that = (BundleFileAccessRecord) o;
        // Compares only the two primary-key columns, so records for the same file with different
        // counts, sizes or times are equal and share a hash.
        return bundleId.equals(that.bundleId) && fileName.equals(that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bundleId, fileName);
    }

    @NonNull
    @Override
    public String toString() {
        return "BundleFileAccessRecord{" +
                "bundleId='" + bundleId + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileBytes=" + fileBytes +
                ", accessTime=" + accessTime +
                ", accessCount=" + accessCount +
                ", newAccessCount=" + newAccessCount +
                '}';
    }
}
