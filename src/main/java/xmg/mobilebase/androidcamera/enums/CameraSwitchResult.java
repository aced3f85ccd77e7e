/*
 * Source-only int codes for why a camera switch ended: the camera was closed, or a newer switch
 * took over.
 */
package xmg.mobilebase.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraSwitchResult {

    int SWITCH_CAMERA_CLOSE = 11; // 切换被关闭
    int SWITCH_CAMERA_INTERRUPT = 12; //切换被另一次切换抢闭

}
