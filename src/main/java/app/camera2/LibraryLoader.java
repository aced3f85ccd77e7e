/*
 * Declares one method that takes a library name.
 */
package app.camera2;

public interface LibraryLoader {
    void loadLibrary(String libName);
}
