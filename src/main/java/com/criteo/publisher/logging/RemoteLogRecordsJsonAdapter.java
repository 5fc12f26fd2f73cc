package com.criteo.publisher.logging;

import java.io.IOException;
import java.util.List;

import unnamed.g83;
import unnamed.li1;
import unnamed.mx0;
import unnamed.rx0;
import unnamed.s43;
import unnamed.ux0;
import unnamed.wj2;
import unnamed.yv0;
import unnamed.zx0;

/**
 * Adapter for {@link RemoteLogRecords}.
 */
public final class RemoteLogRecordsJsonAdapter extends mx0<RemoteLogRecords> {
  private final ux0.a options;

  private final mx0<RemoteLogRecords.RemoteLogContext> contextAdapter;

  private final mx0<List<RemoteLogRecords.RemoteLogRecord>> logRecordsAdapter;

  public RemoteLogRecordsJsonAdapter(li1 moshi) {
    yv0.g(moshi, "moshi");
    // Index 0 is "context" and index 1 is "errors". The JSON key "errors" fills the logRecords
    // property, so error messages name both.
    ux0.a options1 = ux0.a.a("context", "errors");
    yv0.f(options1, "of(\"context\", \"errors\")");
    options = options1;
    mx0 contextAdapter1 = moshi.f(RemoteLogRecords.RemoteLogContext.class, wj2.b(), "context");
    yv0.f(contextAdapter1, "moshi.adapter(RemoteLogR\u2026a, emptySet(), \"context\")");
    this.contextAdapter = contextAdapter1;
    mx0 logRecordsAdapter1 = moshi.f(s43.j(List.class, RemoteLogRecords.RemoteLogRecord.class), wj2.b(), "logRecords");
    yv0.f(logRecordsAdapter1, "moshi.adapter(Types.newP\u2026emptySet(), \"logRecords\")");
    this.logRecordsAdapter = logRecordsAdapter1;
  }

  @Override
  public RemoteLogRecords b(ux0 reader) {
    try {
      yv0.g(reader, "reader");
      RemoteLogRecords.RemoteLogContext context = null;
      reader.d();

      // Both fields start null so the checks after the loop can tell an absent key from one that
      // was read. A repeated key keeps its last value.
      List<RemoteLogRecords.RemoteLogRecord> logRecords = null;
      while (reader.h()) {
          int index = reader.y(this.options);
          switch (index) {
              case -1:
                  reader.B();
                  reader.C();
                  break;
              case 0:
                  context = this.contextAdapter.b(reader);
                  // An explicit JSON null fails here at once, while a missing key fails only after
                  // the object ends.
                  if (context == null) {
                      rx0 error = g83.u("context", "context", reader);
                      yv0.f(error, "unexpectedNull(\"context\", \"context\", reader)");
                      throw error;
                  }
                  break;
              case 1:
                  logRecords = this.logRecordsAdapter.b(reader);
                  if (logRecords == null) {
                      rx0 error = g83.u("logRecords", "errors", reader);
                      yv0.f(error, "unexpectedNull(\"logRecords\", \"errors\", reader)");
                      throw error;
                  }
                  break;
          }
      }

      reader.g();
      // Context is checked first, so an object lacking both keys reports only context.
      if (context == null) {
          rx0 error = g83.l("context", "context", reader);
          yv0.f(error, "missingProperty(\"context\", \"context\", reader)");
          throw error;
      } else if (logRecords == null) {
          rx0 error = g83.l("logRecords", "errors", reader);
          yv0.f(error, "missingProperty(\"logRecords\", \"errors\", reader)");
          throw error;
      } else {
          return new RemoteLogRecords(context, logRecords);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void f(zx0 writer, RemoteLogRecords value_) throws IOException {
    yv0.g(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.d();
      writer.l("context");
      this.contextAdapter.f(writer, value_.getContext());
      // Written under "errors", the key b reads, so the output reads back into logRecords.
      writer.l("errors");
      this.logRecordsAdapter.f(writer, value_.getLogRecords());
      writer.h();
    }
  }

  @Override
  public String toString() {
    String result = new StringBuilder(38).append("GeneratedJsonAdapter(").append("RemoteLogRecords").append(')').toString();
    yv0.f(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
