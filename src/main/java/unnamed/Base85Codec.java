/*
 * Base85 as RFC 1924 defines its alphabet: each 5 characters give 4 bytes, a shorter last group
 * gives one byte less than its characters. Used for playlist lines, so it decodes only.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class Base85Codec {
    private static final String RFC1924_ALPHABET =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!#$%&()*+-;<=>?@^_`{|}~";
    private static final Decoder RFC1924_DECODER = new Decoder(RFC1924_ALPHABET);

    public static Decoder getRfc1924Decoder() {
        return RFC1924_DECODER;
    }

    public static final class Decoder {
        private final String alphabet;

        private Decoder(String alphabet) {
            this.alphabet = alphabet;
        }

        /** Decodes to UTF-8 text; throws IllegalArgumentException on a character outside the alphabet. */
        public String decode(String encoded) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int start = 0; start < encoded.length(); start += 5) {
                int end = Math.min(start + 5, encoded.length());
                if (end - start == 1) {
                    throw new IllegalArgumentException("Dangling Base85 character at " + start);
                }
                long value = 0;
                for (int i = start; i < start + 5; i++) {
                    int digit = i < end ? alphabet.indexOf(encoded.charAt(i)) : 84;
                    if (digit < 0) {
                        throw new IllegalArgumentException("Not a Base85 character: " + encoded.charAt(i));
                    }
                    value = value * 85 + digit;
                }
                if (value > 0xFFFFFFFFL) {
                    throw new IllegalArgumentException("Base85 group out of range at " + start);
                }
                for (int b = 0; b < end - start - 1; b++) {
                    out.write((int) (value >>> (24 - 8 * b)) & 0xFF);
                }
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
