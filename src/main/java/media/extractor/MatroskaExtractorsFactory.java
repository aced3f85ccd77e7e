/*
 * Extractor factory for Matroska media, shared through the single instance field. The no-argument
 * method returns a fresh one-element array with a new MatroskaExtractor per call, and the Uri
 * overload hands off to ExtractorFactoryHelper with this factory.
 */
package media.extractor;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.mkv.MatroskaExtractor;

import java.util.Map;


public final class MatroskaExtractorsFactory implements ExtractorsFactory {
    public static final MatroskaExtractorsFactory instance = new MatroskaExtractorsFactory();

    private MatroskaExtractorsFactory() {
    }

    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[]{new MatroskaExtractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        return ExtractorFactoryHelper.createExtractors(this, uri, map);
    }
}
