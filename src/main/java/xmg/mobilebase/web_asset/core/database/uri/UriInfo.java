/*
 * Room entity for one stored URI of a bundle version: which bundle and version it belongs to,
 * where its file lives (relative and absolute path), its length, MD5 and install time. A row is
 * keyed by uri, bundle id and version together. equals and hashCode compare only those three
 * fields, so two instances with the same key but different paths or hashes are treated as the same
 * entry in sets and maps.
 */
package xmg.mobilebase.web_asset.core.database.uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;

import java.util.Objects;

@Keep
@Entity(primaryKeys = {"uri", "bundle_id", "version"})
public class UriInfo {
    @NonNull
    @ColumnInfo(name = "uri")
    public String uri;

    @NonNull
    @ColumnInfo(name = "bundle_id")
    public String bundleId;

    @NonNull
    @ColumnInfo(name = "version")
    public String version;

    @Nullable
    @ColumnInfo(name = "relative_path")
    public String relativePath;

    @Nullable
    @ColumnInfo(name = "absolute_path")
    public String absolutePath;

    @ColumnInfo(name = "length")
    public long length;

    @Nullable
    @ColumnInfo(name = "md5")
    public String md5;

    @ColumnInfo(name = "install_time")
    public long installTime = -1;

    public UriInfo(@NonNull String uri, @NonNull String bundleId, @NonNull String version, @Nullable String relativePath, @Nullable String absolutePath,
                   long length, @Nullable String md5, long installTime) {
        this.uri = uri;
        this.bundleId = bundleId;
        this.version = version;
        this.relativePath = relativePath;
        this.absolutePath = absolutePath;
        this.length = length;
        this.md5 = md5;
        // A non-positive time, such as 0 or -1, becomes the current wall-clock time in
        // milliseconds. A positive value such as 1500 is kept as given.
        this.installTime = installTime <= 0 ? System.currentTimeMillis() : installTime;
    }

    // Equality follows the composite primary key only. Path, length, md5 and installTime play no
    // part.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UriInfo uriInfo = (UriInfo) o;
        return Objects.equals(uri, uriInfo.uri) && Objects.equals(bundleId, uriInfo.bundleId) && Objects.equals(version, uriInfo.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, bundleId, version);
    }

    @Override
    public String toString() {
        return "UriInfo{" +
                "uri='" + uri + '\'' +
                ", bundleId='" + bundleId + '\'' +
                ", version='" + version + '\'' +
                ", relativePath='" + relativePath + '\'' +
                ", absolutePath='" + absolutePath + '\'' +
                ", length=" + length +
                ", md5='" + md5 + '\'' +
                ", time='" + installTime + '\'' +
                '}';
    }
}
