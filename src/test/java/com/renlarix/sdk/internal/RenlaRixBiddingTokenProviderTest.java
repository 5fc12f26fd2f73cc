/*
 * Checks the bidding token. getToken is called with privacy preferences and a test-mode flag, and
 * the test waits for the listener. The result is then base64-decoded without line wrapping,
 * gunzipped and parsed as JSON so its fields can be asserted. A failure is stored as "failed ..."
 * so the wait ends either way, and the JSON parse then fails the test. @After resets the
 * advertising-id settings, which the second test turns to limited tracking.
 */
package com.renlarix.sdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.renlarix.sdk.LoopbackBidder;
import com.renlarix.sdk.RenlaRixSettings;
import com.renlarix.sdk.privacy.RenlaRixPrivacyPreferences;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class RenlaRixBiddingTokenProviderTest {
    @After
    public void clearSettings() {
        RenlaRixSettings.setAdvertisingIdInfo(null, false);
    }

    /** The token is base64(gzip(JSON)) with the privacy fields, test mode and the limit-tracking flag. */
    @Test
    public void tokenCarriesPrivacyFields() throws Exception {
        JSONObject token = token(new RenlaRixPrivacyPreferences.Builder().setIabConsentString("TCF1")
                .setUsPrivacyConsentString("1YNN").setSubjectToCoppa(true).build(), true);
        assertEquals("mfx", token.getJSONArray("imp").getJSONObject(0).getString("displaymanager"));
        assertEquals("1YNN", token.getJSONObject("regs").getJSONObject("ext").getString("us_privacy"));
        assertEquals(1, token.getJSONObject("regs").getInt("coppa"));
        assertEquals("TCF1", token.getJSONObject("user").getJSONObject("ext").getString("consent"));
        assertEquals("Renlarix", token.getJSONObject("user").getJSONObject("ext").getString("omidpn"));
        // Test mode true is encoded as the integer 1, not a boolean.
        assertEquals(1, token.getInt("test"));
        // Tracking is not limited here, so the token carries no device object at all.
        assertFalse(token.has("device"));
    }

    /** Without privacy values there is no regs object and no consent; limited tracking adds device.lmt=1. */
    @Test
    public void emptyPrivacyAndLimitedTracking() throws Exception {
        // Limited tracking with no advertising id should add device.lmt=1.
        RenlaRixSettings.setAdvertisingIdInfo(null, true);
        JSONObject token = token(new RenlaRixPrivacyPreferences.Builder().build(), false);
        assertFalse(token.has("regs"));
        assertFalse(token.getJSONObject("user").getJSONObject("ext").has("consent"));
        assertEquals(1, token.getJSONObject("device").getInt("lmt"));
        // Test mode false gives 0 rather than leaving the field out.
        assertEquals(0, token.getInt("test"));
    }

    private JSONObject token(RenlaRixPrivacyPreferences preferences, boolean testMode) throws Exception {
        // A one-element array lets the anonymous listener store its result where await can see it.
        String[] result = new String[1];
        RenlaRixBiddingTokenProvider.getToken(new RenlaRixBiddingTokenRequest(preferences, testMode),
                RuntimeEnvironment.getApplication(), new TokenGeneratorListener() {
                    @Override public void onTokenGenerated(String token) { result[0] = token; }
                    @Override public void onTokenGenerationFailed(String error) { result[0] = "failed " + error; }
                });
        assertTrue(LoopbackBidder.await(() -> result[0] != null));
        // NO_WRAP matches a token encoded without line breaks; the bytes are a gzip stream.
        byte[] gzip = Base64.decode(result[0], Base64.NO_WRAP);
        return new JSONObject(new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8));
    }
}
