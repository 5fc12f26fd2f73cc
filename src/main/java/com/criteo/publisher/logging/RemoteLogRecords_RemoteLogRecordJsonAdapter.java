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
 * Adapter for {@link RemoteLogRecords.RemoteLogRecord}.
 */
public final class RemoteLogRecords_RemoteLogRecordJsonAdapter extends mx0<RemoteLogRecords.RemoteLogRecord> {
  private final ux0.a options;

  private final mx0<RemoteLogRecords.RemoteLogLevel> levelAdapter;

  private final mx0<List<String>> messagesAdapter;

  public RemoteLogRecords_RemoteLogRecordJsonAdapter(li1 moshi) {
    yv0.g(moshi, "moshi");
    // "errorType" is index 0 and fills the level property; "messages" is index 1.
    ux0.a options1 = ux0.a.a("errorType", "messages");
    yv0.f(options1, "of(\"errorType\", \"messages\")");
    this.options = options1;
    // The adapter is requested under the property name "level", while the JSON key is "errorType".
    mx0 levelAdapter1 = moshi.f(RemoteLogRecords.RemoteLogLevel.class, wj2.b(), "level");
    yv0.f(levelAdapter1, "moshi.adapter(RemoteLogR\u2026ava, emptySet(), \"level\")");
    this.levelAdapter = levelAdapter1;
    mx0 messagesAdapter1 = moshi.f(s43.j(List.class, String.class), wj2.b(), "messages");
    yv0.f(messagesAdapter1, "moshi.adapter(Types.newP\u2026ySet(),\n      \"messages\")");
    this.messagesAdapter = messagesAdapter1;
  }

  @Override
  public RemoteLogRecords.RemoteLogRecord b(ux0 reader) {
    try {
      yv0.g(reader, "reader");
      reader.d();
      // Null until read, so the checks after the loop can spot an absent key. A repeated key keeps
      // its last value.
      RemoteLogRecords.RemoteLogLevel level = null;
      List<String> messages = null;
      while (reader.h()) {
          switch (reader.y(this.options)) {
              case -1:
                  reader.B();
                  reader.C();
                  break;
              case 0:
                  level = this.levelAdapter.b(reader);
                  // An explicit JSON null fails here. Error messages carry both the property name
                  // and the JSON key.
                  if (level == null) {
                      rx0 error = g83.u("level", "errorType", reader);
                      yv0.f(error, "unexpectedNull(\"level\",\n\u2026     \"errorType\", reader)");
                      throw error;
                  }
                  break;
              case 1:
                  messages = this.messagesAdapter.b(reader);
                  if (messages == null) {
                      rx0 error = g83.u("messages", "messages", reader);
                      yv0.f(error, "unexpectedNull(\"messages\", \"messages\", reader)");
                      throw error;
                  }
                  break;
          }
      }

      reader.g();
      // Level is checked before messages, so an object lacking both keys reports only level.
      if (level == null) {
          rx0 error = g83.l("level", "errorType", reader);
          yv0.f(error, "missingProperty(\"level\", \"errorType\", reader)");
          throw error;
      } else if (messages == null) {
          rx0 error = g83.l("messages", "messages", reader);
          yv0.f(error, "missingProperty(\"messages\", \"messages\", reader)");
          throw error;
      } else {
          return new RemoteLogRecords.RemoteLogRecord(level, messages);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void f(zx0 writer, RemoteLogRecords.RemoteLogRecord value_) throws IOException {
    yv0.g(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      writer.d();
      // Written under "errorType", the key b reads, so the output reads back into level.
      writer.l("errorType");
      this.levelAdapter.f(writer, value_.getLevel());
      writer.l("messages");
      this.messagesAdapter.f(writer, value_.getMessages());
      writer.h();
    }
  }

  @Override
  public String toString() {
    String result = new StringBuilder(54).append("GeneratedJsonAdapter(").append("RemoteLogRecords.RemoteLogRecord")
        .append(')').toString();
    yv0.f(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
