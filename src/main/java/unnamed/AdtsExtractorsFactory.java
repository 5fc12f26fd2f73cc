/*
 * Supplies ExoPlayer with an extractor factory whose no-argument form yields a single
 * AdtsExtractor, so media is parsed only as an ADTS stream.
 */
package unnamed;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.AdtsExtractor;

import java.util.Map;

public final class AdtsExtractorsFactory implements ExtractorsFactory {
    @Override
    public final Extractor[] createExtractors() {
        return new Extractor[]{new AdtsExtractor()};
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map map) {
        // Passes through to the interface default, which falls back to createExtractors().
        return ExtractorsFactory.super.createExtractors(uri, map);
    }
}
