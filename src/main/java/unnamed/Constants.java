/*
 * Key material of encrypt/decrypt: an AES key and IV made once per install and kept in the
 * app's private preferences; no secret is fixed in the code.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class Constants {
    private static final String PREFERENCES = "crypto2";

    public static byte[] getKey() {
        return get("key", 32);
    }

    public static byte[] getIv() {
        return get("iv", 16);
    }

    private static synchronized byte[] get(String name, int length) {
        SharedPreferences preferences = AppUtils.getApplication().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String stored = preferences.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] value = new byte[length];
        new SecureRandom().nextBytes(value);
        preferences.edit().putString(name, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
        return value;
    }
}
