/*
 * Callback contract that computes an int from a texture id and its width and height.
 */
package xmg.mobilebase.media_core_api;

public interface IntOperation {
    int compute(int textureId, int width, int height);
}
