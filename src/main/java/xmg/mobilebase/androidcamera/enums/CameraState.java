/*
 * Four camera lifecycle states as ints 0 to 3, each offset from CLOSE, so their order is fixed:
 * idle, opening, previewing, closing.
 */
package xmg.mobilebase.androidcamera.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface CameraState {

    int CLOSE = 0;//闲置
    int OPENING = CLOSE + 1;//打开中
    int OPENED = CLOSE + 2;//预览中
    int CLOSING = CLOSE + 3;//关闭中
}
