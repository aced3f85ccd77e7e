/*
 * Parcelable record of a package's identity, version, update metadata, string extras and two
 * flags. The parcel constructor must read fields in exactly the order that writeToParcel writes
 * them. A field added to one method must be added to the other at the same position. The nested
 * StartCondition parcels a single integer mode.
 */
package xmg.mobilebase.almighty.pkg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * Almighty Pkg信息类
 */
public class PkgInfo implements Parcelable {

  /**
   * Pkg 打包的包名
   */
  private String packageName;

  /**
   * Pkg 版本号
   */
  private String version;

  /**
   * Pkg 版本Code
   */
  private int versionCode;

  /**
   * Pkg 版本状态
   */
  private int status;

  /**
   * Pkg 启动优先级
   */
  private int priority;

  /**
   * Pkg 版本更新时间戳
   */
  private long timestamp;

  /**
   * Pkg 包校验值
   */
  private String checksum;

  /**
   * Pkg 包尺寸
   */
  private int size;

  /**
   * 扩展参数
   */
  private Map<String, String> extras;

  /**
   * Pkg 更新开关，不设置默认为true
   */
  private boolean enabled = true;

  /**
   * Pkg 是否必须更新
   */
  private boolean forceUpdate;

  /**
   * This leaves enabled at true and every other field at its Java default.
   */
  public PkgInfo() {
  }

  protected PkgInfo(Parcel in) {
    packageName = in.readString();
    version = in.readString();
    versionCode = in.readInt();
    status = in.readInt();
    priority = in.readInt();
    timestamp = in.readLong();
    checksum = in.readString();
    size = in.readInt();
    // Extras are written with writeMap and read back with readHashMap, so the restored map is
    // always a HashMap whatever type was set, and a null map round-trips as null.
    extras = in.readHashMap(getClass().getClassLoader());
    enabled = in.readByte() != 0;
    forceUpdate = in.readByte() != 0;
  }

  public static final Creator<PkgInfo> CREATOR = new Creator<PkgInfo>() {
    @Override
    public PkgInfo createFromParcel(Parcel in) {
      return new PkgInfo(in);
    }

    @Override
    public PkgInfo[] newArray(int size) {
      return new PkgInfo[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(packageName);
    dest.writeString(version);
    dest.writeInt(versionCode);
    dest.writeInt(status);
    dest.writeInt(priority);
    dest.writeLong(timestamp);
    dest.writeString(checksum);
    dest.writeInt(size);
    dest.writeMap(extras);
    dest.writeByte((byte) (enabled ? 1 : 0));
    dest.writeByte((byte) (forceUpdate ? 1 : 0));
  }

  public static class StartCondition implements Parcelable {

    /**
     * The no-argument constructor keeps the initial 2; the parcel constructor overwrites it with
     * the written int.
     */
    private int mode = 2;

    public StartCondition() {
    }

    public StartCondition(Parcel in) {
      mode = in.readInt();
    }

    public static final Creator<StartCondition> CREATOR = new Creator<StartCondition>() {
      @Override
      public StartCondition createFromParcel(Parcel in) {
        return new StartCondition(in);
      }

      @Override
      public StartCondition[] newArray(int size) {
        return new StartCondition[size];
      }
    };

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(mode);
    }
  }
}
