/*
 * Encrypts a string with AES in CBC mode under a key derived by PBKDF2, hands the Base64
 * ciphertext to JNICore.INSTANCE under "KEY_" plus the key name, and decrypts it back on request.
 * encrypt and decrypt both derive the key through generateKey and build the cipher through
 * getCipher, so they agree only when given the same key and secret. decrypt yields a value only
 * after encrypt has stored one for that key. Caught failures are logged and swallowed: encrypt
 * then stores nothing and decrypt returns null.
 */
package com.elvavia.adeliverycore;

import android.util.Base64;
import android.util.Log;

import com.elvavia.adeliverycore.exceptions.CryptExceptions;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

    /**
     * Prefix joined to the key argument to form the stored name, so encrypt("token", ...) writes
     * "KEY_token" and decrypt("token", ...) reads that same entry.
     */
    private static final String PREF_KEY = "KEY_";

    private static String algoCrypt = "AES/CBC/PKCS5Padding";
    private static String keyAlgoCrypt = "PBKDF2WithHmacSHA1";

    private Crypt() {
    }

    public static void encrypt(String key, String secret, String toCrypt) {

        try {
            // The key string is both the PBKDF2 password and the storage name, and the secret's
            // bytes are the salt, so decrypt must receive the same pair to rebuild the key.
            SecretKey secretKey = generateKey(key.toCharArray(), secret.getBytes());

            Cipher cipher = getCipher(algoCrypt, Cipher.ENCRYPT_MODE, secretKey);

            // PKCS5 padding rounds the UTF-8 bytes up to whole 16-byte blocks: "abc" is 3 bytes,
            // becomes one 16-byte block, and encodes to 24 Base64 characters.
            String KEY_TO_CRYPT = Base64.encodeToString(cipher.doFinal(toCrypt.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);

            JNICore.INSTANCE.saveValueIntoPreferenceManager(PREF_KEY + key, KEY_TO_CRYPT);
        } catch (CryptExceptions | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            Log.e(Crypt.class.getName(), "Encrypt Exception", e);
        }
    }

    /**
     * Builds the IV the same way on every call, as a fresh byte array of the cipher's block size,
     * so decrypt reproduces it without it being stored.
     */
    public static Cipher getCipher(String algoCrypt, int encryptMode, SecretKey secretKey) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException {
        Cipher cipher = Cipher.getInstance(algoCrypt);
        IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(encryptMode, secretKey, ivParameterSpec);
        return cipher;
    }

    public static String decrypt(String key, String secret) {
        try {
            SecretKey secretKey = generateKey(key.toCharArray(), secret.getBytes());


            String KEY_TO_CRYPT = JNICore.INSTANCE.getValueIntoPreferenceManager(PREF_KEY + key);
            // A missing entry skips decryption and falls through to return null, the same result
            // as a caught failure.
            if (KEY_TO_CRYPT != null) {
                byte[] toByte = Base64.decode(KEY_TO_CRYPT, Base64.DEFAULT);
                Cipher cipher = getCipher(algoCrypt, Cipher.DECRYPT_MODE, secretKey);
                byte[] toByte1 = cipher.doFinal(toByte);
                return new String(toByte1);
            }
        } catch (CryptExceptions | NoSuchPaddingException | NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | IllegalBlockSizeException | BadPaddingException | InvalidKeyException e) {
            Log.e(Crypt.class.getName(), "Decrypt Exception", e);
        }
        return null;
    }

    /**
     * Derives 256 bits (32 bytes) with PBKDF2 over 1000 rounds, then rewraps the encoded bytes as
     * a SecretKeySpec labeled AES so the cipher receives an AES key.
     */
    public static SecretKey generateKey(char[] passphraseOrPin, byte[] salt) throws CryptExceptions {
        // Number of PBKDF2 hardening rounds to use. Larger values increase
        // computational cost.
        final int iterations = 1000;

        // Generate a 256-bit key
        final int outputKeyLength = 256;

        SecretKeyFactory secretKeyFactory;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance(keyAlgoCrypt);
        } catch (NoSuchAlgorithmException e) {
            Log.e(Crypt.class.getName(), "Generate Key NoSuchAlgorithmException", e);
            // Both lookup failures are rethrown as CryptExceptions, which encrypt and decrypt
            // catch and log.
            throw new CryptExceptions("Crypt generateKey error");
        }

        KeySpec keySpec = new PBEKeySpec(passphraseOrPin, salt, iterations, outputKeyLength);
        SecretKey secretKey;
        try {
            secretKey = secretKeyFactory.generateSecret(keySpec);
        } catch (InvalidKeySpecException e) {
            Log.e(Crypt.class.getName(), "Generate Key InvalidKeySpecException", e);
            throw new CryptExceptions("Crypt generateKey error");
        }
        return new SecretKeySpec(secretKey.getEncoded(), "AES");
    }
}
