/*
 * Pins the JSON shape that the SDK's Moshi instance gives remote log records and log messages. One
 * test writes a full record set with nulls kept and compares the exact text, then reads it back
 * with an unknown key added. Another checks the exact error message for each required key that is
 * missing or null. The last checks a log message round trip, the defaults for absent keys, and how
 * a throwable comes back.
 */
package com.criteo.publisher.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.util.Log;

import com.criteo.publisher.CriteoMoshi;
import com.criteo.publisher.logging.RemoteLogRecords.RemoteLogContext;
import com.criteo.publisher.logging.RemoteLogRecords.RemoteLogLevel;
import com.criteo.publisher.logging.RemoteLogRecords.RemoteLogRecord;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.Moshi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RemoteLogJsonTest {
    private final Moshi moshi = CriteoMoshi.create();
    private final JsonAdapter<RemoteLogRecords> records = moshi.adapter(RemoteLogRecords.class);
    private final JsonAdapter<LogMessage> messages = moshi.adapter(LogMessage.class);

    @Test
    public void remoteLogRecordsRoundTrip() throws Exception {
        RemoteLogRecords value = new RemoteLogRecords(
                new RemoteLogContext("6.0.0", "com.air.caster", null, "s1", 3, "java.io.IOException", null, "android"),
                Arrays.asList(new RemoteLogRecord(RemoteLogLevel.ERROR, Arrays.asList("a", "b"))));
        // serializeNulls keeps deviceId and logId as explicit null keys; by default Moshi drops
        // them and the expected text would not match.
        String json = records.serializeNulls().toJson(value);
        // The field names logRecords and level are written as errors and errorType.
        assertEquals("{\"context\":{\"version\":\"6.0.0\",\"bundleId\":\"com.air.caster\",\"deviceId\":null,"
                + "\"sessionId\":\"s1\",\"profileId\":3,\"exception\":\"java.io.IOException\",\"logId\":null,"
                + "\"deviceOs\":\"android\"},\"errors\":[{\"errorType\":\"ERROR\",\"messages\":[\"a\",\"b\"]}]}", json);
        // The extra key is skipped on reading, so the parsed value still equals the original.
        assertEquals(value, records.fromJson(json.replace("{\"context\"", "{\"extra\":[1],\"context\"")));
    }

    @Test
    public void requiredKeysMissingOrNullFail() {
        // Holds only the keys that must be present; the absent nullable ones are accepted.
        String context = "{\"version\":\"1\",\"bundleId\":\"b\",\"sessionId\":\"s\",\"profileId\":0}";
        assertEquals("Required value 'context' missing at $",
                assertThrows(JsonDataException.class, () -> records.fromJson("{}")).getMessage());
        assertEquals("Required value 'logRecords' (JSON name 'errors') missing at $", assertThrows(JsonDataException.class,
                () -> records.fromJson("{\"context\":" + context + "}")).getMessage());
        assertEquals("Non-null value 'level' (JSON name 'errorType') was null at $.errors[0].errorType",
                assertThrows(JsonDataException.class, () -> records.fromJson("{\"context\":" + context
                        + ",\"errors\":[{\"errorType\":null,\"messages\":[]}]}")).getMessage());
        // Dropping profileId from the context fails with the path $.context, not $.
        assertEquals("Required value 'profileId' missing at $.context", assertThrows(JsonDataException.class,
                () -> records.fromJson("{\"context\":" + context.replace(",\"profileId\":0", "") + ",\"errors\":[]}"))
                .getMessage());
    }

    @Test
    public void logMessageRoundTripAndDefaults() throws Exception {
        LogMessage full = new LogMessage(Log.ERROR, "m", null, "id");
        assertEquals(full, messages.fromJson(messages.toJson(full)));
        // An absent level reads as Log.INFO, and an absent throwable and id read as null.
        assertEquals(new LogMessage(Log.INFO, "m", null, null), messages.fromJson("{\"message\":\"m\"}"));
        LogMessage thrown = messages.fromJson(messages.toJson(new LogMessage(Log.WARN, null, new IllegalStateException("x"), null)));
        // The throwable read back carries the original class name and message as its own message.
        assertEquals("java.lang.IllegalStateException: x", thrown.getThrowable().getMessage());
        // An explicit null level fails as a missing int, unlike an absent level, which takes the
        // default.
        assertEquals("Expected an int but was NULL at path $.level",
                assertThrows(JsonDataException.class, () -> messages.fromJson("{\"level\":null}")).getMessage());
    }
}
