package creek.kaishotech.org;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MyEncrypt {
    private static final int GCM_IV_LENGTH=12;

    public static String encrypt(String message, String key) {
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] secKey = sha256.digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[GCM_IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            SecretKeySpec aesKey = new SecretKeySpec(secKey, "AES");
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(96, iv));
            byte[] ciphertext = aes.doFinal(message.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(GlobeFunc.combineByteArray(iv, ciphertext));
        } catch (Exception e) {
            return null;
        }
    }

    public static String decrypt(String ciphertext, String key){
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] secKey = sha256.digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = Arrays.copyOf(secKey, 16);
            SecretKeySpec aesKey = new SecretKeySpec(secKey, "AES");
            Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            byte[] data = Base64.getDecoder().decode(ciphertext);
            byte[] temp;
            try {
                aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(96, data, 0, GCM_IV_LENGTH));
                temp = aes.doFinal(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH);
            } catch (Exception e) { // sealed before each text had its own nonce
                aes = Cipher.getInstance("AES/GCM/NoPadding");
                aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(96, iv));
                temp = aes.doFinal(data);
            }
            return new String(temp);
        }catch (NoSuchAlgorithmException e){
            Log.i("--ENCRYPT--", ""+e);
            return null;
        }catch (Exception e){
            Log.i("--ENCRYPT--old method", ""+e);
            return MyEncryptOld.decrypt(ciphertext,key);
        }

    }


}
