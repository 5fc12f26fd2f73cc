// Stand-in for the Criteo SDK's Moshi set-up: Moshi finds each @JsonClass type's generated adapter itself,
// and a Throwable is written as its text.
package com.criteo.publisher;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;

import java.io.IOException;

public final class CriteoMoshi {
    private CriteoMoshi() {
    }

    public static Moshi create() {
        return new Moshi.Builder().add(Throwable.class, new JsonAdapter<Throwable>() {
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
