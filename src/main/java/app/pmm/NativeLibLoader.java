package app.pmm;

/**
 * Loads a native library by name; hosts may hand their own (e.g. one that unpacks libraries
 * first). DEFAULT is System.loadLibrary.
 */
public interface NativeLibLoader {

    NativeLibLoader DEFAULT = new NativeLibLoader() {
        @Override
        public void loadLibrary(String libname) {
            System.loadLibrary(libname);
        }
    };

    void loadLibrary(String libname);
}
