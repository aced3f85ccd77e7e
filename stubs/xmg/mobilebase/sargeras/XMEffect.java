package xmg.mobilebase.sargeras;

import xmg.mobilebase.sargeras.inh.ILiteTuple;

/**
 * Stand-in for an effect of the maker's prebuilt video editor SDK (sargeras): a filter, sticker,
 * scale or lyric effect with its index. Without the native engine it only holds its settings.
 */
public class XMEffect {
    private final XMEffectType type;
    private final int index;
    private String path;
    private ILiteTuple params;
    private int width;
    private int height;
    private float scale = 1.0f;

    public XMEffect(String path, int index, XMEffectType type, ILiteTuple params) {
        this.path = path;
        this.index = index;
        this.type = type;
        this.params = params;
    }

    public XMEffect(String filterPath, int index) {
        this(filterPath, index, XMEffectType.XMEffectTypeFilter, null);
    }

    public XMEffect(String stickerPath, int width, int height, int index) {
        this(stickerPath, index, XMEffectType.XMEffectTypeSticker, null);
        this.width = width;
        this.height = height;
    }

    public XMEffect(float scale, int index) {
        this(null, index, XMEffectType.XMEffectTypeScale, null);
        this.scale = scale;
    }

    public enum XMEffectType {
        XMEffectTypeFilter,
        XMEffectTypeSticker,
        XMEffectTypeScale,
        XMEffectTypeLyric
    }
}
