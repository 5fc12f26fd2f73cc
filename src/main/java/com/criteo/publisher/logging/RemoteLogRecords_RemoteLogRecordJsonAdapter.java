/*
 * Converts RemoteLogRecord to and from a JSON object in which the level property is stored under
 * the key "errorType" and the messages property under "messages" as a list of strings. Both keys
 * are required. fromJson rejects a null value as soon as it is read and a missing key after the
 * object closes, and it skips unknown keys. toJson writes errorType first, then messages, and
 * rejects a null record.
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
 * Adapter for {@link RemoteLogRecords.RemoteLogRecord}.
 */
public final class RemoteLogRecords_RemoteLogRecordJsonAdapter extends JsonAdapter<RemoteLogRecords.RemoteLogRecord> {
  private final JsonReader.Options options;

  /**
   * Delegates to whatever adapter Moshi resolves for RemoteLogLevel; how the level is spelled in
   * JSON is decided there.
   */
  private final JsonAdapter<RemoteLogRecords.RemoteLogLevel> levelAdapter;

  /**
   * Built from a parameterized List of String, so Moshi reads and writes each message with its
   * String adapter.
   */
  private final JsonAdapter<List<String>> messagesAdapter;

  public RemoteLogRecords_RemoteLogRecordJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    JsonReader.Options options1 = JsonReader.Options.of("errorType", "messages");
    Intrinsics.checkNotNullExpressionValue(options1, "of(\"errorType\", \"messages\")");
    this.options = options1;
    JsonAdapter<RemoteLogRecords.RemoteLogLevel> levelAdapter1 = moshi.adapter(RemoteLogRecords.RemoteLogLevel.class, SetsKt.emptySet(), "level");
    Intrinsics.checkNotNullExpressionValue(levelAdapter1, "moshi.adapter(RemoteLogR\u2026ava, emptySet(), \"level\")");
    this.levelAdapter = levelAdapter1;
    JsonAdapter<List<String>> messagesAdapter1 = moshi.adapter(Types.newParameterizedType(List.class, String.class), SetsKt.emptySet(), "messages");
    Intrinsics.checkNotNullExpressionValue(messagesAdapter1, "moshi.adapter(Types.newP\u2026ySet(),\n      \"messages\")");
    this.messagesAdapter = messagesAdapter1;
  }

  @Override
  public RemoteLogRecords.RemoteLogRecord fromJson(JsonReader reader) {
    try {
      Intrinsics.checkNotNullParameter(reader, "reader");
      reader.beginObject();
      RemoteLogRecords.RemoteLogLevel level = null;
      List<String> messages = null;
      while (reader.hasNext()) {
          // Index 0 is errorType and index 1 is messages, as set by the names passed to options.
          switch (reader.selectName(this.options)) {
              case -1:
                  reader.skipName();
                  reader.skipValue();
                  break;
              case 0:
                  level = this.levelAdapter.fromJson(reader);
                  if (level == null) {
                      // The error names the property, level, together with the JSON key it was
                      // read from, errorType.
                      JsonDataException error = Util.unexpectedNull("level", "errorType", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"level\",\n\u2026     \"errorType\", reader)");
                      throw error;
                  }
                  break;
              case 1:
                  // An empty array is accepted; only a null list is rejected.
                  messages = this.messagesAdapter.fromJson(reader);
                  if (messages == null) {
                      JsonDataException error = Util.unexpectedNull("messages", "messages", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"messages\", \"messages\", reader)");
                      throw error;
                  }
                  break;
          }
      }

      reader.endObject();
      // level is checked before messages, so when both are missing only level is reported.
      if (level == null) {
          JsonDataException error = Util.missingProperty("level", "errorType", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"level\", \"errorType\", reader)");
          throw error;
      } else if (messages == null) {
          JsonDataException error = Util.missingProperty("messages", "messages", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"messages\", \"messages\", reader)");
          throw error;
      } else {
          return new RemoteLogRecords.RemoteLogRecord(level, messages);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void toJson(JsonWriter writer, RemoteLogRecords.RemoteLogRecord value_) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.beginObject();
      // Written under "errorType", the key fromJson reads, so the output reads back into level.
      writer.name("errorType");
      this.levelAdapter.toJson(writer, value_.getLevel());
      writer.name("messages");
      // Writes the list as a JSON array through the List adapter.
      this.messagesAdapter.toJson(writer, value_.getMessages());
      writer.endObject();
    }
  }

  @Override
  public String toString() {
    // 54 is a starting capacity, not a limit.
    String result = new StringBuilder(54).append("GeneratedJsonAdapter(").append("RemoteLogRecords.RemoteLogRecord")
        .append(')').toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Rethrows the exception unchanged, even a checked one, since fromJson declares none.
    throw (T) thrown;
  }
}
