package xmg.mobilebase.mmkv.constants;

import androidx.annotation.NonNull;

/**
 * The business that owns an MMKV module; its name is the first part of the module file name.
 */
public enum MMKVModuleSource {
    BS("BS"),
    CS("CS"),
    Network("Network");

    @NonNull
    private final String name;

    MMKVModuleSource(@NonNull String name) {
        this.name = name;
    }

    @NonNull
    public String getName() {
        return name;
    }
}
