// Stand-in for Moshi's JsonReader under its shortened name: a wrapper, since JsonReader cannot be
// subclassed outside Moshi. d beginObject, h hasNext, y selectName, B skipName, C skipValue, g endObject.
package unnamed;

import com.squareup.moshi.JsonReader;

import java.io.IOException;

public final class ux0 {
    final JsonReader reader;

    ux0(JsonReader reader) {
        this.reader = reader;
    }

    public void d() throws IOException {
        reader.beginObject();
    }

    public boolean h() throws IOException {
        return reader.hasNext();
    }

    public int y(a options) throws IOException {
        return reader.selectName(options.options);
    }

    public void B() throws IOException {
        reader.skipName();
    }

    public void C() throws IOException {
        reader.skipValue();
    }

    public void g() throws IOException {
        reader.endObject();
    }

    // JsonReader.Options; a.a = Options.of
    public static final class a {
        final JsonReader.Options options;

        private a(JsonReader.Options options) {
            this.options = options;
        }

        public static a a(String... names) {
            return new a(JsonReader.Options.of(names));
        }
    }
}
