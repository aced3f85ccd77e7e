/*
 * Lets callers decide how a named native library gets loaded.
 */
package core.media.player;

public interface LibLoader {
    void loadLibrary(String libName);
}
