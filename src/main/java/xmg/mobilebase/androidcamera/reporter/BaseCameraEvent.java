/*
 * Empty abstract base type for camera events; CameraSessionEvent extends it.
 */
package xmg.mobilebase.androidcamera.reporter;

public abstract class BaseCameraEvent
{
}
