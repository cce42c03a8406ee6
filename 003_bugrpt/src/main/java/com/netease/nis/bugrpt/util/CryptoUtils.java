package com.netease.nis.bugrpt.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encoding of the upload protocol's data field (head "isencoded" 1).
 */
public final class CryptoUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * The AES key made from the key text as it stands: its UTF-8 bytes, cut or zero-padded to 16.
     */
    public static byte[] decodeKey(String keyText) {
        return Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), 16);
    }

    /** AES of the UTF-8 text, as Base64 without line breaks. */
    public static String encrypt(byte[] key, String text) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** Hidden scripts are not decoded: always throws, so the caller injects nothing. */
    public static String decrypt(byte[] key, String text) throws GeneralSecurityException {
        throw new GeneralSecurityException("hidden script is not decoded");
    }
}
