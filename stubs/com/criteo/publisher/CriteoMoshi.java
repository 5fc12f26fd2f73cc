// Stand-in for the Criteo SDK's Moshi set-up: a @JsonClass type's generated adapter is found by its
// constructor taking Moshi, and a Throwable is written as its text.
package com.criteo.publisher;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonClass;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;

import java.io.IOException;

public final class CriteoMoshi {
    private CriteoMoshi() {
    }

    public static Moshi create() {
        return new Moshi.Builder().add((type, annotations, moshi) -> {
            Class<?> raw = Types.getRawType(type);
            if (!annotations.isEmpty() || raw.getAnnotation(JsonClass.class) == null) {
                return null;
            }
            try {
                return (JsonAdapter<?>) Class.forName(Types.generatedJsonAdapterName(raw.getName()), true,
                        raw.getClassLoader()).getDeclaredConstructor(Moshi.class).newInstance(moshi);
            } catch (NoSuchMethodException e) {
                return null;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }).add(Throwable.class, new JsonAdapter<Throwable>() {
            @Override
            public Throwable fromJson(JsonReader reader) throws IOException {
                return new Throwable(reader.nextString());
            }

            @Override
            public void toJson(JsonWriter writer, Throwable value) throws IOException {
                writer.value(value.toString());
            }
        }.nullSafe()).build();
    }
}
