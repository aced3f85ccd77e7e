package hj;

/**
 * Stand-in for the GL renderer contract of the maker's prebuilt AV SDK (obfuscated package hj):
 * what a GL view tells the renderer drawing into its surface.
 */
public interface GlRenderer {
    void onSurfaceCreated();

    void onSurfaceSizeChanged(int width, int height);

    void onSurfaceDestroyed();
}
