// Stand-in for Moshi's JsonWriter under its shortened name: d beginObject, l name, h endObject.
package unnamed;

import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public final class zx0 {
    final JsonWriter writer;

    zx0(JsonWriter writer) {
        this.writer = writer;
    }

    public void d() throws IOException {
        writer.beginObject();
    }

    public void l(String name) throws IOException {
        writer.name(name);
    }

    public void h() throws IOException {
        writer.endObject();
    }
}
