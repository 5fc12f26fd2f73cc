package com.criteo.publisher.logging;

import java.io.IOException;
import java.lang.reflect.Constructor;

import unnamed.g83;
import unnamed.li1;
import unnamed.mx0;
import unnamed.rx0;
import unnamed.ux0;
import unnamed.wj2;
import unnamed.yv0;
import unnamed.zx0;

/**
 * Adapter for {@link LogMessage}.
 */
public final class LogMessageJsonAdapter extends mx0<LogMessage> {
  private final ux0.a options;

  private final mx0<Integer> intAdapter;

  private final mx0<String> stringAdapter;

  private final mx0<Throwable> throwableAdapter;

  /**
   * Looked up on first use of the defaults path and then reused; volatile so a reference stored by
   * one thread is seen by others.
   */
  private volatile Constructor<LogMessage> constructorRef;

  public LogMessageJsonAdapter(li1 moshi) {
    yv0.g(moshi, "moshi");
    // The order of these names fixes the indices b switches on: level 0, message 1, throwable 2,
    // logId 3.
    ux0.a options1 = ux0.a.a("level", "message", "throwable", "logId");
    yv0.f(options1, "of(\"level\", \"message\", \"throwable\",\n      \"logId\")");
    this.options = options1;
    mx0 intAdapter1 = moshi.f(Integer.TYPE, wj2.b(), "level");
    yv0.f(intAdapter1, "moshi.adapter(Int::class\u2026ava, emptySet(), \"level\")");
    this.intAdapter = intAdapter1;
    mx0 stringAdapter1 = moshi.f(String.class, wj2.b(), "message");
    yv0.f(stringAdapter1, "moshi.adapter(String::cl\u2026   emptySet(), \"message\")");
    this.stringAdapter = stringAdapter1;
    mx0 throwableAdapter1 = moshi.f(Throwable.class, wj2.b(), "throwable");
    yv0.f(throwableAdapter1, "moshi.adapter(Throwable:\u2026 emptySet(), \"throwable\")");
    this.throwableAdapter = throwableAdapter1;
  }

  @Override
  public LogMessage b(ux0 reader) {
    try {
      yv0.g(reader, "reader");
      // Boxed placeholder so the constructor call has a value when "level" is absent; an explicit
      // JSON null for level still throws below.
      Integer level = 0;
      reader.d();
      // Starts with all bits set. Reading level, throwable and logId clears bits 0, 2 and 3.
      // Message never clears bit 1, so after all three are read the mask is -1 & ~13 = -14.
      int mask = -1;
      String message = null;
      Throwable throwable = null;
      String logId = null;
      while (reader.h()) {
          switch (reader.y(this.options)) {
            case -1:
                      reader.B();
                      reader.C();
                  break;
            case 0:
                  level = this.intAdapter.b(reader);
                  if (level == null) {
                      rx0 error = g83.u("level", "level", reader);
                      yv0.f(error, "unexpectedNull(\"level\", \"level\", reader)");
                      throw error;
                  }

                  mask &= -2;
                  break;
            case 1:
                  message = this.stringAdapter.b(reader);
                  break;
            case 2:
                  throwable = throwableAdapter.b(reader);
                  mask &= -5;
                  break;
            case 3:
                  logId = this.stringAdapter.b(reader);
                  mask &= -9;
                  break;
            default:
                  break;
          }
      }

      reader.g();
      // All properties with defaults were read; otherwise the synthetic defaults constructor fills the rest
      if (mask == -14) {
          return new LogMessage(level.intValue(), message, throwable, logId);
      } else {
          Constructor localConstructor = this.constructorRef;
          if (localConstructor == null) {
              // The parameters are the four properties, then the int mask, then a trailing marker
              // that the call below always passes as null.
              localConstructor = LogMessage.class.getDeclaredConstructor(Integer.TYPE, String.class, Throwable.class, String.class, Integer.TYPE, g83.c);
              this.constructorRef = localConstructor;
              yv0.f(localConstructor, "LogMessage::class.java.g\u2026his.constructorRef = it }");
          }

          Object instance = localConstructor.newInstance(level, message, throwable, logId, mask, null);
          yv0.f(instance, "localConstructor.newInst\u2026torMarker */ null\n      )");
          return (LogMessage) instance;
      }
    } catch (Throwable thrown) {
      // Reflection exceptions such as NoSuchMethodException reach the caller unwrapped, although b
      // declares none.
      throw sneakyThrow(thrown);
    }
  }

  @Override
  public void f(zx0 writer, LogMessage value_) throws IOException {
    yv0.g(writer, "writer");
    if (value_ == null) {
        throw new NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.");
    } else {
      // All four names are always written, in this order, whatever their values.
      writer.d();
      writer.l("level");
      this.intAdapter.f(writer, value_.getLevel());
      writer.l("message");
      this.stringAdapter.f(writer, value_.getMessage());
      writer.l("throwable");
      throwableAdapter.f(writer, value_.getThrowable());
      writer.l("logId");
      this.stringAdapter.f(writer, value_.getLogId());
      writer.h();
    }
  }

  @Override
  public String toString() {
    String result = new StringBuilder(32).append("GeneratedJsonAdapter(").append("LogMessage").append(')').toString();
    yv0.f(result, "StringBuilder(capacity).\u2026builderAction).toString()");
    return result;
  }

  // Rethrows any exception, checked or not, without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
