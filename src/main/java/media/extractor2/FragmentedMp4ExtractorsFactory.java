/*
 * Supplies ExoPlayer with a single shared factory whose extractor list holds only a
 * FragmentedMp4Extractor. The URI-aware overload hands this factory, the uri and the map to
 * ExtractorFactoryHelper.
 */
package media.extractor2;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mp4.FragmentedMp4Extractor;

import java.util.Map;

import media.extractor.ExtractorFactoryHelper;

public final class FragmentedMp4ExtractorsFactory implements ExtractorsFactory {

    public static final FragmentedMp4ExtractorsFactory INSTANCE = new FragmentedMp4ExtractorsFactory();

    private FragmentedMp4ExtractorsFactory() {}

    @Override
    public final Extractor[] createExtractors() {
        // Builds a fresh extractor on each call, so no instance is shared between streams.
        return new Extractor[]{new FragmentedMp4Extractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorFactoryHelper.createExtractors(this, uri, map);
    }
}
