package xmg.mobilebase.ai.interfaces.service;

import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * desc : AI 服务
 */
public interface IAiService extends Parcelable {
    /**
     * 获取服务名称
     *
     * @return 服务名称
     */
    @NonNull
    String getServiceName();

}
