package com.criteo.publisher.logging;

import java.io.IOException;

import unnamed.g83;
import unnamed.li1;
import unnamed.mx0;
import unnamed.rx0;
import unnamed.ux0;
import unnamed.wj2;
import unnamed.yv0;
import unnamed.zx0;

/**
 * Adapter for {@link RemoteLogRecords.RemoteLogContext}.
 */
public final class RemoteLogRecords_RemoteLogContextJsonAdapter extends mx0<RemoteLogRecords.RemoteLogContext> {
  private final ux0.a options;

  private final mx0<String> stringAdapter;

  private final mx0<String> optionalStringAdapter;

  private final mx0<Integer> intAdapter;

  public RemoteLogRecords_RemoteLogContextJsonAdapter(li1 moshi) {
    yv0.g(moshi, "moshi");
    // The switch in b relies on this order for indices 0 to 7; adding or moving a name shifts
    // every later case.
    ux0.a options1 = ux0.a.a("version", "bundleId", "deviceId", "sessionId", "profileId", "exception", "logId",
        "deviceOs");
    yv0.f(options1, "of(\"version\", \"bundleId\"\u2026on\", \"logId\", \"deviceOs\")");
    this.options = options1;
    mx0 stringAdapter1 = moshi.f(String.class, wj2.b(), "version");
    yv0.f(stringAdapter1, "moshi.adapter(String::cl\u2026tySet(),\n      \"version\")");
    this.stringAdapter = stringAdapter1;
    // Fetched separately for the nullable properties. Only results from stringAdapter are
    // null-checked on read.
    mx0 optionalStringAdapter1 = moshi.f(String.class, wj2.b(), "deviceId");
    yv0.f(optionalStringAdapter1, "moshi.adapter(String::cl\u2026  emptySet(), \"deviceId\")");
    this.optionalStringAdapter = optionalStringAdapter1;
    // Integer.TYPE makes profileId a plain int in the JSON model, so null is rejected for it.
    mx0 intAdapter1 = moshi.f(Integer.TYPE, wj2.b(), "profileId");
    yv0.f(intAdapter1, "moshi.adapter(Int::class\u2026 emptySet(), \"profileId\")");
    this.intAdapter = intAdapter1;
  }

  @Override
  public RemoteLogRecords.RemoteLogContext b(ux0 reader) {
    try {
      yv0.g(reader, "reader");
      reader.d();
      String version = null;
      String bundleId = null;
      String deviceId = null;
      String sessionId = null;
      
      // Boxed so an absent profileId stays null and can be told apart from a real 0.
      Integer profileId = null;
      String exception = null;
      String logId = null;
      String deviceOs = null;
      // Required keys are version, bundleId, sessionId and profileId. The keys deviceId,
      // exception, logId and deviceOs may be absent or null, and then reach the constructor as
      // null. A repeated key keeps its last value.
      while (reader.h()) {
          switch (reader.y(this.options)) {
              case -1:
                  reader.B();
                  reader.C();
                  break;
              case 0:
                  version = this.stringAdapter.b(reader);
                  // An explicit null in a required key fails at read time. An absent required key
                  // fails only after the object ends.
                  if (version == null) {
                      rx0 error = g83.u("version", "version", reader);
                      yv0.f(error, "unexpectedNull(\"version\"\u2026       \"version\", reader)");
                      throw error;
                  }
                  break;
              case 1:
                  bundleId = this.stringAdapter.b(reader);
                  if (bundleId == null) {
                      rx0 error = g83.u("bundleId", "bundleId", reader);
                      yv0.f(error, "unexpectedNull(\"bundleId\u2026      \"bundleId\", reader)");
                      throw error;
                  }
                  break;
              case 2:
                  deviceId = this.optionalStringAdapter.b(reader);
                  break;
              case 3:
                  sessionId = this.stringAdapter.b(reader);
                  if (sessionId == null) {
                      rx0 error = g83.u("sessionId", "sessionId", reader);
                      yv0.f(error, "unexpectedNull(\"sessionI\u2026     \"sessionId\", reader)");
                      throw error;
                  }
                  break;
              case 4:
                  profileId = this.intAdapter.b(reader);
                  if (profileId == null) {
                      rx0 error = g83.u("profileId", "profileId", reader);
                      yv0.f(error, "unexpectedNull(\"profileI\u2026     \"profileId\", reader)");
                      throw error;
                  }
                  break;
              case 5:
                  exception = this.optionalStringAdapter.b(reader);
                  break;
              case 6:
                  logId = this.optionalStringAdapter.b(reader);
                  break;
              case 7:
                  deviceOs = this.optionalStringAdapter.b(reader);
                  break;
          }
      }

      reader.g();
      // Checked in declaration order, so only the first missing required key is reported.
      if (version == null) {
          rx0 error = g83.l("version", "version", reader);
          yv0.f(error, "missingProperty(\"version\", \"version\", reader)");
          throw error;
      } else if (bundleId == null) {
          rx0 error = g83.l("bundleId", "bundleId", reader);
          yv0.f(error, "missingProperty(\"bundleId\", \"bundleId\", reader)");
          throw error;
      } else if (sessionId == null) {
          rx0 error = g83.l("sessionId", "sessionId", reader);
          yv0.f(error, "missingProperty(\"sessionId\", \"sessionId\", reader)");
          throw error;
      } else if (profileId == null) {
          rx0 error = g83.l("profileId", "profileId", reader);
          yv0.f(error, "missingProperty(\"profileId\", \"profileId\", reader)");
          throw error;
      } else {
          // Unboxing profileId cannot fail here, because the check above has already thrown if it
          // was null.
          return new RemoteLogRecords.RemoteLogContext(version, bundleId, deviceId, sessionId, profileId.intValue(),
              exception, logId, deviceOs);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void f(zx0 writer, RemoteLogRecords.RemoteLogContext value_) throws IOException {
    yv0.g(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.d();
      writer.l("version");
      this.stringAdapter.f(writer, value_.getVersion());
      writer.l("bundleId");
      this.stringAdapter.f(writer, value_.getBundleId());
      // Optional properties are still written with their names even when their value is null.
      writer.l("deviceId");
      this.optionalStringAdapter.f(writer, value_.getDeviceId());
      writer.l("sessionId");
      this.stringAdapter.f(writer, value_.getSessionId());
      writer.l("profileId");
      this.intAdapter.f(writer, value_.getProfileId());
      writer.l("exception");
      this.optionalStringAdapter.f(writer, value_.getException());
      writer.l("logId");
      this.optionalStringAdapter.f(writer, value_.getLogId());
      writer.l("deviceOs");
      this.optionalStringAdapter.f(writer, value_.getDeviceOs());
      writer.h();
    }
  }

  @Override
  public String toString() {
    String result = new StringBuilder(55).append("GeneratedJsonAdapter(").append("RemoteLogRecords.RemoteLogContext")
        .append(')').toString();
    yv0.f(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
