package hj;

/**
 * Stand-in for the surface listener of the maker's prebuilt AV SDK (obfuscated package hj): told
 * when a GL view's surface appears and goes away.
 */
public interface GlSurfaceListener {
    void onSurfaceCreated(Object view);

    void onSurfaceDestroyed(Object view);
}
