/*
 * AES/CBC/PKCS5 text encryption; the cipher text is Base64.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each call builds its own Cipher through cipher(), so no cipher state is shared between calls; a
 * value encrypted with a key and IV decrypts only with that same key and IV.
 */
public class Crypto {
    public static String encrypt(byte[] key, byte[] iv, String value) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // Only encrypt-mode failures can occur here, so the padding and decryption exceptions are
        // never thrown in this direction. PKCS5 padding rounds the UTF-8 bytes up to the next
        // multiple of 16. For example, the 5 bytes of "hello" become 16 bytes, which Base64 writes
        // as 24 characters.
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    public static String decrypt(byte[] key, byte[] iv, String value) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        // A wrong key or IV usually ends in BadPaddingException. Text that is not valid Base64
        // makes Base64.decode throw IllegalArgumentException before the cipher runs.
        byte[] decrypted = cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(Base64.decode(value, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, byte[] key, byte[] iv) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key must be 16, 24 or 32 bytes, or init throws InvalidKeyException. For CBC the IV
        // must be 16 bytes, or it throws InvalidAlgorithmParameterException.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
