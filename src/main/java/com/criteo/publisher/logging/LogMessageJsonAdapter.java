/*
 * Converts LogMessage objects to and from JSON objects with the keys level, message, throwable and
 * logId, using the Moshi adapters for int, String and Throwable that the constructor obtains once.
 * fromJson accepts the keys in any order and skips unknown ones. It records in a bit mask which of
 * level, throwable and logId were present, then chooses between the plain four-argument
 * constructor and a reflectively found constructor that takes that mask. toJson writes all four
 * keys in a fixed order. Failures while reading reach the caller unchanged through sneakyThrow.
 */
package com.criteo.publisher.logging;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import java.io.IOException;
import java.lang.reflect.Constructor;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for {@link LogMessage}.
 */
public final class LogMessageJsonAdapter extends JsonAdapter<LogMessage> {
  private final JsonReader.Options options;

  private final JsonAdapter<Integer> intAdapter;

  private final JsonAdapter<String> stringAdapter;

  private final JsonAdapter<Throwable> throwableAdapter;

  /**
   * Caches the reflective constructor lookup; volatile so a value stored by one thread is seen by
   * others, and two threads racing on the first lookup may each look it up before one stores it.
   */
  private volatile Constructor<LogMessage> constructorRef;

  public LogMessageJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // The order of these names fixes the indices fromJson switches on: level 0, message 1, throwable 2,
    // logId 3.
    JsonReader.Options options1 = JsonReader.Options.of("level", "message", "throwable", "logId");
    Intrinsics.checkNotNullExpressionValue(options1, "of(\"level\", \"message\", \"throwable\",\n      \"logId\")");
    this.options = options1;
    JsonAdapter<Integer> intAdapter1 = moshi.adapter(Integer.TYPE, SetsKt.emptySet(), "level");
    Intrinsics.checkNotNullExpressionValue(intAdapter1, "moshi.adapter(Int::class\u2026ava, emptySet(), \"level\")");
    this.intAdapter = intAdapter1;
    JsonAdapter<String> stringAdapter1 = moshi.adapter(String.class, SetsKt.emptySet(), "message");
    Intrinsics.checkNotNullExpressionValue(stringAdapter1, "moshi.adapter(String::cl\u2026   emptySet(), \"message\")");
    this.stringAdapter = stringAdapter1;
    JsonAdapter<Throwable> throwableAdapter1 = moshi.adapter(Throwable.class, SetsKt.emptySet(), "throwable");
    Intrinsics.checkNotNullExpressionValue(throwableAdapter1, "moshi.adapter(Throwable:\u2026 emptySet(), \"throwable\")");
    this.throwableAdapter = throwableAdapter1;
  }

  @Override
  public LogMessage fromJson(JsonReader reader) {
    try {
      Intrinsics.checkNotNullParameter(reader, "reader");
      // Placeholder so level can always be passed; while bit 0 of the mask is still set, the
      // mask-taking constructor uses the property's default instead of this 0.
      Integer level = 0;
      reader.beginObject();
      // Starts with every bit set; each defaulted property that is read clears its own bit: level
      // bit 0 (value 1), throwable bit 2 (value 4), logId bit 3 (value 8).
      int mask = -1;
      String message = null;
      Throwable throwable = null;
      String logId = null;
      while (reader.hasNext()) {
          switch (reader.selectName(this.options)) {
            case -1:
                      reader.skipName();
                      reader.skipValue();
                  break;
            case 0:
                  // A JSON null for level is rejected at once rather than being left for a
                  // default.
                  level = this.intAdapter.fromJson(reader);
                  if (level == null) {
                      JsonDataException error = Util.unexpectedNull("level", "level", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"level\", \"level\", reader)");
                      throw error;
                  }

                  mask &= -2;
                  break;
            case 1:
                  // Clears no mask bit, so an absent message reaches either constructor as null.
                  message = this.stringAdapter.fromJson(reader);
                  break;
            case 2:
                  throwable = throwableAdapter.fromJson(reader);
                  mask &= -5;
                  break;
            case 3:
                  logId = this.stringAdapter.fromJson(reader);
                  mask &= -9;
                  break;
            default:
                  break;
          }
      }

      reader.endObject();
      // All properties with defaults were read; otherwise the synthetic defaults constructor fills the rest
      if (mask == -14) {
          return new LogMessage(level.intValue(), message, throwable, logId);
      } else {
          Constructor localConstructor = this.constructorRef;
          if (localConstructor == null) {
              // The parameters are the four properties, the int mask and the marker type, in that
              // order.
              localConstructor = LogMessage.class.getDeclaredConstructor(Integer.TYPE, String.class, Throwable.class, String.class, Integer.TYPE, Util.DEFAULT_CONSTRUCTOR_MARKER);
              this.constructorRef = localConstructor;
              Intrinsics.checkNotNullExpressionValue(localConstructor, "LogMessage::class.java.g\u2026his.constructorRef = it }");
          }

          // Passes the mask so the constructor can tell read values from placeholders; the
          // trailing null fills the marker parameter.
          Object instance = localConstructor.newInstance(level, message, throwable, logId, mask, null);
          Intrinsics.checkNotNullExpressionValue(instance, "localConstructor.newInst\u2026torMarker */ null\n      )");
          return (LogMessage) instance;
      }
    } catch (Throwable thrown) {
      // Reflection exceptions such as NoSuchMethodException reach the caller unwrapped, although fromJson
      // declares none.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void toJson(JsonWriter writer, LogMessage value_) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    if (value_ == null) {
        // Nulls must be handled by a nullSafe wrapper, because this method always writes an
        // object.
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.beginObject();
      writer.name("level");
      this.intAdapter.toJson(writer, value_.getLevel());
      writer.name("message");
      this.stringAdapter.toJson(writer, value_.getMessage());
      writer.name("throwable");
      throwableAdapter.toJson(writer, value_.getThrowable());
      writer.name("logId");
      this.stringAdapter.toJson(writer, value_.getLogId());
      writer.endObject();
    }
  }

  @Override
  public String toString() {
    // 32 is only the starting capacity; the builder grows if the text is longer.
    String result = new StringBuilder(32).append("GeneratedJsonAdapter(").append("LogMessage").append(')').toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
