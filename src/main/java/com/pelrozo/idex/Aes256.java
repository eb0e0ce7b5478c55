/*
 * A single static helper with no state. Anyone holding the same key string can reverse the output:
 * decode it, take the first 16 bytes as the IV and decrypt the rest, as the tests do.
 */
package com.pelrozo.idex;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

public class Aes256
{
    /**
     * Encrypts with AES under a 256-bit key made from the key string by SHA-256;
     * the result is the random IV followed by the cipher text, in Base64
     */
    public static String encrypt(String plainText, String key)
    {
        try
        {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            // AES blocks are 16 bytes, so CBC needs a 16-byte IV. Because a new one is drawn on
            // each call, the same text and key give a different output every time.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to the next full block, so a 5-byte text gives 16 bytes of
            // cipher text and a 16-byte text gives 32.
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeBase64String(result);
        }
        catch (GeneralSecurityException e)
        {
            // Checked crypto failures are rethrown unchecked, so callers need no throws clause.
            throw new IllegalStateException("Unable to encrypt", e);
        }
    }
}
