/*
 * Converts RemoteLogRecords to and from a JSON object with two required keys: "context", read and
 * written through the Moshi adapter for RemoteLogContext, and "errors", a list of RemoteLogRecord
 * values held in the logRecords property. fromJson accepts the keys in any order, skips unknown
 * keys, rejects an explicit null as soon as it is read, and after the object closes reports the
 * first required key that never appeared. toJson writes both keys, context first, and rejects a
 * null value.
 */
package com.criteo.publisher.logging;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.Types;
import com.squareup.moshi.internal.Util;

import java.io.IOException;
import java.util.List;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for {@link RemoteLogRecords}.
 */
public final class RemoteLogRecordsJsonAdapter extends JsonAdapter<RemoteLogRecords> {
  private final JsonReader.Options options;

  private final JsonAdapter<RemoteLogRecords.RemoteLogContext> contextAdapter;

  /**
   * Built from a parameterized List type, so Moshi converts each element with the adapter it
   * resolves for RemoteLogRecord.
   */
  private final JsonAdapter<List<RemoteLogRecords.RemoteLogRecord>> logRecordsAdapter;

  public RemoteLogRecordsJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options options1 = JsonReader.Options.of("context", "errors");
    Intrinsics.checkNotNullExpressionValue(options1, "of(\"context\", \"errors\")");
    options = options1;
    JsonAdapter<RemoteLogRecords.RemoteLogContext> contextAdapter1 = moshi.adapter(RemoteLogRecords.RemoteLogContext.class, SetsKt.emptySet(), "context");
    Intrinsics.checkNotNullExpressionValue(contextAdapter1, "moshi.adapter(RemoteLogR\u2026a, emptySet(), \"context\")");
    this.contextAdapter = contextAdapter1;
    JsonAdapter<List<RemoteLogRecords.RemoteLogRecord>> logRecordsAdapter1 = moshi.adapter(Types.newParameterizedType(List.class, RemoteLogRecords.RemoteLogRecord.class), SetsKt.emptySet(), "logRecords");
    Intrinsics.checkNotNullExpressionValue(logRecordsAdapter1, "moshi.adapter(Types.newP\u2026emptySet(), \"logRecords\")");
    this.logRecordsAdapter = logRecordsAdapter1;
  }

  @Override
  public RemoteLogRecords fromJson(JsonReader reader) {
    try {
      Intrinsics.checkNotNullParameter(reader, "reader");
      RemoteLogRecords.RemoteLogContext context = null;
      reader.beginObject();

      List<RemoteLogRecords.RemoteLogRecord> logRecords = null;
      while (reader.hasNext()) {
          // selectName gives the position of the key in options, or -1 for a key that is not
          // listed.
          int index = reader.selectName(this.options);
          switch (index) {
              // Skipping both the name and its value lets extra keys from newer payloads pass
              // without failing the read.
              case -1:
                  reader.skipName();
                  reader.skipValue();
                  break;
              case 0:
                  context = this.contextAdapter.fromJson(reader);
                  if (context == null) {
                      JsonDataException error = Util.unexpectedNull("context", "context", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"context\", \"context\", reader)");
                      throw error;
                  }
                  break;
              case 1:
                  logRecords = this.logRecordsAdapter.fromJson(reader);
                  if (logRecords == null) {
                      // The error names both the property, logRecords, and the JSON key it came
                      // from, errors.
                      JsonDataException error = Util.unexpectedNull("logRecords", "errors", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"logRecords\", \"errors\", reader)");
                      throw error;
                  }
                  break;
          }
      }

      reader.endObject();
      // The context check runs first, so when both keys are missing only context is reported.
      if (context == null) {
          JsonDataException error = Util.missingProperty("context", "context", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"context\", \"context\", reader)");
          throw error;
      } else if (logRecords == null) {
          JsonDataException error = Util.missingProperty("logRecords", "errors", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"logRecords\", \"errors\", reader)");
          throw error;
      } else {
          // Reached only when both values were read and are non-null.
          return new RemoteLogRecords(context, logRecords);
      }
    } catch (Throwable thrown) {
      // IOExceptions and JsonDataExceptions from the reader or the nested adapters leave
      // unchanged, although the method declares no checked exceptions.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void toJson(JsonWriter writer, RemoteLogRecords value_) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.beginObject();
      writer.name("context");
      this.contextAdapter.toJson(writer, value_.getContext());
      // Written under "errors", the key fromJson reads, so the output reads back into logRecords.
      writer.name("errors");
      this.logRecordsAdapter.toJson(writer, value_.getLogRecords());
      writer.endObject();
    }
  }

  @Override
  public String toString() {
    // 38 is a starting capacity, not a limit.
    String result = new StringBuilder(38).append("GeneratedJsonAdapter(").append("RemoteLogRecords").append(')').toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
