// Stand-in for Moshi's JsonAdapter under its shortened name (the Criteo adapters' base class):
// b = fromJson, f = toJson, over the ux0/zx0 reader and writer wrappers.
package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;

import java.io.IOException;

public abstract class mx0<T> extends JsonAdapter<T> {

    public abstract T b(ux0 reader) throws IOException;

    public abstract void f(zx0 writer, T value) throws IOException;

    @Override
    public final T fromJson(JsonReader reader) throws IOException {
        return b(new ux0(reader));
    }

    @Override
    public final void toJson(JsonWriter writer, T value) throws IOException {
        f(new zx0(writer), value);
    }

    // A Moshi adapter seen under the shortened name
    static <T> mx0<T> of(JsonAdapter<T> adapter) {
        return new mx0<T>() {
            @Override
            public T b(ux0 reader) throws IOException {
                return adapter.fromJson(reader.reader);
            }

            @Override
            public void f(zx0 writer, T value) throws IOException {
                adapter.toJson(writer.writer, value);
            }
        };
    }
}
