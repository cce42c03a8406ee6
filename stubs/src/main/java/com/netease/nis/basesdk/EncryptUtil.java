/*
 * Stand-in for the maker's base SDK crypto helper (com.netease.nis.basesdk), which is not served:
 * random strings, AES/CBC/PKCS5 and RSA/ECB/PKCS1 over javax.crypto, Base64 text in and out.
 */
package com.netease.nis.basesdk;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EncryptUtil {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
        }
        return sb.toString();
    }

    public static String AESEncrypt(String data, String key, String iv) {
        return Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, iv,
                data.getBytes(StandardCharsets.UTF_8)));
    }

    public static String AESDecrypt(String data, String key, String iv) {
        return new String(aes(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(data)),
                StandardCharsets.UTF_8);
    }

    /** RSA with the X.509 public key given in Base64; the result in Base64. */
    public static String RSAEncrypt(String data, String publicKeyBase64) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyBase64))));
            return Base64.getEncoder().encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, String key, String iv, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(input);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
