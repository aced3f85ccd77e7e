/*
 * Native-library hook: MMKVCompat calls isReady before using MMKV and loadSo while MMKV
 * initializes.
 */
package xmg.mobilebase.mmkv;

public interface Initializer {

    void loadSo(String name);

    boolean isReady();

}
