/*
 * Decrypts Base64 text with AES/CBC and PKCS5 padding. Both the 256-bit key and the IV come from
 * the SHA-256 of the UTF-8 key string.
 */
package creek.kaishotech.org;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The earlier AES/CBC scheme. Text it cannot decrypt, such as plain text, comes back unchanged.
 */
public class MyEncryptOld {
    public static String decrypt(String ciphertext, String key) {
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] secKey = sha256.digest(key.getBytes(StandardCharsets.UTF_8));
            // The IV is the first 16 bytes of the key hash, so a given key string always yields
            // the same IV.
            byte[] iv = Arrays.copyOf(secKey, 16);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(secKey, "AES"), new IvParameterSpec(iv));
            return new String(aes.doFinal(Base64.getDecoder().decode(ciphertext)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure lands here and returns the input unchanged, including bad Base64, a
            // wrong key, bad padding or a null key, so callers cannot tell a failure from plain
            // text.
            Log.i("--ENCRYPT--", "not old cipher text " + e);
            return ciphertext;
        }
    }
}
