package xmg.mobilebase.almighty.service;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * 所有的service都需要继承{@link AlmightyService}
 */
public interface AlmightyService extends Parcelable {

  /**
   * @return 当前Service的名称
   */
  @NonNull
  String getName();
}
