/*
 * Pins how the SDK's Moshi adapter reads and writes User. Null fields are left out on writing and
 * unknown keys are skipped on reading. When deviceIdType or deviceOs is absent it reads as gaid or
 * android. ext is required, and an explicit null for a defaulted name fails.
 */
package com.criteo.publisher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.criteo.publisher.CriteoMoshi;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UserJsonTest {
    private final JsonAdapter<User> users = CriteoMoshi.create().adapter(User.class);

    @Test
    public void userRoundTripAndDefaults() throws Exception {
        User user = new User("d", null, "1", Collections.singletonMap("k", "v"), "idfa", "ios");
        String json = users.toJson(user);
        // The second argument is null, so no key for it appears between deviceId and uspOptout.
        assertEquals("{\"deviceId\":\"d\",\"uspOptout\":\"1\",\"ext\":{\"k\":\"v\"},\"deviceIdType\":\"idfa\",\"deviceOs\":\"ios\"}", json);
        assertEquals(user, users.fromJson(json));
        // The unknown key "other" is ignored, and the absent names take their defaults.
        assertEquals(new User(null, null, null, Collections.emptyMap(), "gaid", "android"),
                users.fromJson("{\"ext\":{},\"other\":1}"));
        assertEquals(new User(null, null, null, Collections.emptyMap(), "idfa", "android"),
                users.fromJson("{\"ext\":{},\"deviceIdType\":\"idfa\"}"));
    }

    @Test
    public void extRequiredAndDefaultedNamesNotNull() {
        assertEquals("Required value 'ext' missing at $",
                assertThrows(JsonDataException.class, () -> users.fromJson("{\"deviceId\":\"d\"}")).getMessage());
        assertEquals("Non-null value 'deviceOs' was null at $.deviceOs",
                assertThrows(JsonDataException.class, () -> users.fromJson("{\"ext\":{},\"deviceOs\":null}")).getMessage());
    }
}
