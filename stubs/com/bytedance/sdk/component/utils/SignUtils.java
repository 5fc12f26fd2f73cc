// Stand-in for Pangle SDK's request signature (not served): SHA-256 hex of the input, no secret.
package com.bytedance.sdk.component.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class SignUtils {
    public static String sign(String input) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return "";
        }
    }
}
