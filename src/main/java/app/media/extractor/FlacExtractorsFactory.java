/*
 * Gives ExoPlayer a FLAC extractor on request; the private constructor leaves the shared instance
 * as the only one.
 */
package app.media.extractor;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.flac.FlacExtractor;

import java.util.List;
import java.util.Map;

import media.extractor.ExtractorFactoryHelper;

/**
 * Factory for {@link FlacExtractor} instances.
 */
public final class FlacExtractorsFactory implements ExtractorsFactory {
  public static final FlacExtractorsFactory instance = new FlacExtractorsFactory();

  private FlacExtractorsFactory() { }

  @Override
  public Extractor[] createExtractors() {
    // A new extractor on each call, so separate streams never share one.
    return new Extractor[] {new FlacExtractor()};
  }

  @Override
  public Extractor[] createExtractors(Uri uri, Map<String, List<String>> map) {
    // Delegates to ExtractorFactoryHelper, which builds the result from this factory, the URI and
    // the map.
    return ExtractorFactoryHelper.create(this, uri, map);
  }
}
