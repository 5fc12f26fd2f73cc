/*
 * URL helpers.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UrlEncoder {
    /** A stable 64-bit row id for a URL: the first 8 bytes of its MD5. */
    public static long toId(String url) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A random string of letters and digits of the given length. */
    public static String randomString(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    /** The text encoded for a URL query (UTF-8). */
    public static String encode(String text) throws java.io.UnsupportedEncodingException {
        return java.net.URLEncoder.encode(text, "UTF-8");
    }

    /** The text without accents (decomposed, marks dropped), for devices that show plain letters only. */
    public static String normalize(String text) {
        return java.text.Normalizer.normalize(text, java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
