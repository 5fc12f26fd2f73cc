/*
 * Converts RemoteLogContext to and from a JSON object with eight keys. version, bundleId,
 * sessionId and profileId are required: an explicit JSON null fails as soon as it is read, and a
 * key that never appears fails after the object closes. deviceId, exception, logId and deviceOs
 * are optional, and for these a null and a missing key both give null. Unknown keys are skipped.
 * toJson writes all eight keys in the same order as options, passing null optional values to the
 * String adapter as they are.
 */
package com.criteo.publisher.logging;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.JsonWriter;
import com.squareup.moshi.Moshi;
import com.squareup.moshi.internal.Util;

import java.io.IOException;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Adapter for {@link RemoteLogRecords.RemoteLogContext}.
 */
public final class RemoteLogRecords_RemoteLogContextJsonAdapter extends JsonAdapter<RemoteLogRecords.RemoteLogContext> {
  private final JsonReader.Options options;

  /**
   * Used for the four required string keys, each read followed by a null check.
   */
  private final JsonAdapter<String> stringAdapter;

  /**
   * Same String type as stringAdapter but used for the optional keys, whose reads are not
   * null-checked.
   */
  private final JsonAdapter<String> optionalStringAdapter;

  /**
   * Requested for the primitive int type; profileId is the only key read with it.
   */
  private final JsonAdapter<Integer> intAdapter;

  public RemoteLogRecords_RemoteLogContextJsonAdapter(Moshi moshi) {
    Intrinsics.checkNotNullParameter(moshi, "moshi");
    // The switch in fromJson relies on this order for indices 0 to 7; adding or moving a name shifts
    // every later case.
    JsonReader.Options options1 = JsonReader.Options.of("version", "bundleId", "deviceId", "sessionId", "profileId", "exception", "logId",
        "deviceOs");
    Intrinsics.checkNotNullExpressionValue(options1, "of(\"version\", \"bundleId\"\u2026on\", \"logId\", \"deviceOs\")");
    this.options = options1;
    JsonAdapter<String> stringAdapter1 = moshi.adapter(String.class, SetsKt.emptySet(), "version");
    Intrinsics.checkNotNullExpressionValue(stringAdapter1, "moshi.adapter(String::cl\u2026tySet(),\n      \"version\")");
    this.stringAdapter = stringAdapter1;
    JsonAdapter<String> optionalStringAdapter1 = moshi.adapter(String.class, SetsKt.emptySet(), "deviceId");
    Intrinsics.checkNotNullExpressionValue(optionalStringAdapter1, "moshi.adapter(String::cl\u2026  emptySet(), \"deviceId\")");
    this.optionalStringAdapter = optionalStringAdapter1;
    JsonAdapter<Integer> intAdapter1 = moshi.adapter(Integer.TYPE, SetsKt.emptySet(), "profileId");
    Intrinsics.checkNotNullExpressionValue(intAdapter1, "moshi.adapter(Int::class\u2026 emptySet(), \"profileId\")");
    this.intAdapter = intAdapter1;
  }

  @Override
  public RemoteLogRecords.RemoteLogContext fromJson(JsonReader reader) {
    try {
      Intrinsics.checkNotNullParameter(reader, "reader");
      reader.beginObject();
      String version = null;
      String bundleId = null;
      String deviceId = null;
      String sessionId = null;
      
      // Boxed so that null can mean profileId was never read, which the check after endObject
      // depends on.
      Integer profileId = null;
      String exception = null;
      String logId = null;
      String deviceOs = null;
      while (reader.hasNext()) {
          // No default branch; selectName only returns -1 or an index into the eight names.
          switch (reader.selectName(this.options)) {
              case -1:
                  reader.skipName();
                  reader.skipValue();
                  break;
              case 0:
                  version = this.stringAdapter.fromJson(reader);
                  if (version == null) {
                      JsonDataException error = Util.unexpectedNull("version", "version", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"version\"\u2026       \"version\", reader)");
                      throw error;
                  }
                  break;
              case 1:
                  bundleId = this.stringAdapter.fromJson(reader);
                  if (bundleId == null) {
                      JsonDataException error = Util.unexpectedNull("bundleId", "bundleId", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"bundleId\u2026      \"bundleId\", reader)");
                      throw error;
                  }
                  break;
              case 2:
                  // deviceId may be null or absent; either way the constructor receives null.
                  deviceId = this.optionalStringAdapter.fromJson(reader);
                  break;
              case 3:
                  sessionId = this.stringAdapter.fromJson(reader);
                  if (sessionId == null) {
                      JsonDataException error = Util.unexpectedNull("sessionId", "sessionId", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"sessionI\u2026     \"sessionId\", reader)");
                      throw error;
                  }
                  break;
              case 4:
                  // profileId is read as a number and must not be null.
                  profileId = this.intAdapter.fromJson(reader);
                  if (profileId == null) {
                      JsonDataException error = Util.unexpectedNull("profileId", "profileId", reader);
                      Intrinsics.checkNotNullExpressionValue(error, "unexpectedNull(\"profileI\u2026     \"profileId\", reader)");
                      throw error;
                  }
                  break;
              case 5:
                  // exception, logId and deviceOs are all optional, like deviceId.
                  exception = this.optionalStringAdapter.fromJson(reader);
                  break;
              case 6:
                  logId = this.optionalStringAdapter.fromJson(reader);
                  break;
              case 7:
                  deviceOs = this.optionalStringAdapter.fromJson(reader);
                  break;
          }
      }

      reader.endObject();
      // Required keys are checked in the order version, bundleId, sessionId, profileId and only
      // the first missing one is reported; a body holding only version and profileId fails on
      // bundleId.
      if (version == null) {
          JsonDataException error = Util.missingProperty("version", "version", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"version\", \"version\", reader)");
          throw error;
      } else if (bundleId == null) {
          JsonDataException error = Util.missingProperty("bundleId", "bundleId", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"bundleId\", \"bundleId\", reader)");
          throw error;
      } else if (sessionId == null) {
          JsonDataException error = Util.missingProperty("sessionId", "sessionId", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"sessionId\", \"sessionId\", reader)");
          throw error;
      } else if (profileId == null) {
          JsonDataException error = Util.missingProperty("profileId", "profileId", reader);
          Intrinsics.checkNotNullExpressionValue(error, "missingProperty(\"profileId\", \"profileId\", reader)");
          throw error;
      } else {
          // profileId is unboxed only here, after the null check, so no unboxing of null can
          // happen.
          return new RemoteLogRecords.RemoteLogContext(version, bundleId, deviceId, sessionId, profileId.intValue(),
              exception, logId, deviceOs);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void toJson(JsonWriter writer, RemoteLogRecords.RemoteLogContext value_) throws IOException {
    Intrinsics.checkNotNullParameter(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.beginObject();
      writer.name("version");
      this.stringAdapter.toJson(writer, value_.getVersion());
      writer.name("bundleId");
      this.stringAdapter.toJson(writer, value_.getBundleId());
      writer.name("deviceId");
      this.optionalStringAdapter.toJson(writer, value_.getDeviceId());
      writer.name("sessionId");
      this.stringAdapter.toJson(writer, value_.getSessionId());
      writer.name("profileId");
      // The int from getProfileId is boxed to pass through the Integer adapter.
      this.intAdapter.toJson(writer, value_.getProfileId());
      writer.name("exception");
      this.optionalStringAdapter.toJson(writer, value_.getException());
      writer.name("logId");
      this.optionalStringAdapter.toJson(writer, value_.getLogId());
      writer.name("deviceOs");
      this.optionalStringAdapter.toJson(writer, value_.getDeviceOs());
      writer.endObject();
    }
  }

  @Override
  public String toString() {
    // 55 is a starting capacity; the builder grows as needed.
    String result = new StringBuilder(55).append("GeneratedJsonAdapter(").append("RemoteLogRecords.RemoteLogContext")
        .append(')').toString();
    Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // Lets any exception, including checked ones, leave the method unchanged.
    throw (T) thrown;
  }
}
