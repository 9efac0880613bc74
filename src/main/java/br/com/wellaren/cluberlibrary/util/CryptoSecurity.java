/*
 * Encrypts and decrypts strings with one fixed AES key for values the client and its server
 * exchange. The two methods share only the transformation, key and IV length, so the output of
 * serverEncrypt is valid input to serverDecryptThrows. The IV is fresh for each call, so the same
 * text encrypts to different strings each time.
 */
package br.com.wellaren.cluberlibrary.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * CryptoSecurity encrypts the exchange between the library and its server: AES/CBC with the
 * random IV before the cipher text, as Base64 (NO_WRAP) of UTF-8 text
 */
public class CryptoSecurity {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final SecretKeySpec SERVER_KEY =
            new SecretKeySpec("cluber-server-k1".getBytes(StandardCharsets.UTF_8), "AES");
    private static final int IV_LENGTH = 16;

    public static String serverEncrypt(String text) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, SERVER_KEY, new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // Bytes 0 to 15 hold the IV and the rest hold the cipher text. For example, a 5-byte
            // UTF-8 text pads to one 16-byte block, which gives 32 bytes and 44 Base64 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A wrong key or damaged cipher text surfaces as a GeneralSecurityException, usually a padding
     * failure, which callers must handle.
     */
    public static String serverDecryptThrows(String text) throws GeneralSecurityException {
        byte[] data = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, SERVER_KEY, new IvParameterSpec(data, 0, IV_LENGTH));
        return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH),
                StandardCharsets.UTF_8);
    }
}
