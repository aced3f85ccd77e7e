/*
 * Supplies ExoPlayer with FLV extractors through one shared instance, and the private constructor
 * keeps callers on that instance. Each createExtractors call builds a fresh FlvExtractor, and the
 * URI-aware overload hands this factory to a helper.
 */
package app.media2;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.flv.FlvExtractor;

import java.util.Map;

import media.extractor.ExtractorFactoryHelper;

public final class FlvExtractorFactory implements ExtractorsFactory {
    public static final FlvExtractorFactory instance = new FlvExtractorFactory();

    private FlvExtractorFactory() {
    }

    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[] {new FlvExtractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorFactoryHelper.createExtractors(this, uri, map);
    }
}
