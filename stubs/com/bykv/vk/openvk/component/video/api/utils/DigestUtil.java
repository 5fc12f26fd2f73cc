// Stand-in for Pangle SDK's digest helper (not served): MD5 hex of a string.
package com.bykv.vk.openvk.component.video.api.utils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class DigestUtil {
    public static String digest(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            return "";
        }
    }
}
