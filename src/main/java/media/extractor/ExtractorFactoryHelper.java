package media.extractor;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.Map;

/**
 * The uri-aware createExtractors of the app's ExtractorsFactory classes: the uri and the response
 * headers don't change which extractors a single-format factory makes, so it hands out the
 * factory's own extractors.
 */
public final class ExtractorFactoryHelper {

    private ExtractorFactoryHelper() {
    }

    @NonNull
    public static Extractor[] createExtractors(@NonNull ExtractorsFactory factory, @Nullable Uri uri, @Nullable Map<?, ?> responseHeaders) {
        return factory.createExtractors();
    }

    @NonNull
    public static Extractor[] create(@NonNull ExtractorsFactory factory, @Nullable Uri uri, @Nullable Map<?, ?> responseHeaders) {
        return createExtractors(factory, uri, responseHeaders);
    }
}
