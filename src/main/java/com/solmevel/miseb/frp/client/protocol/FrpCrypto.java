/*
 * Turns an auth code into a 32-byte AES key and uses it to seal and open protocol payloads with
 * AES-GCM. deriveKey runs first, and encrypt and decryptToString both take its output. encrypt
 * puts a fresh random IV in front of its output, so decryptToString can read the IV back from the
 * same array. A changed byte or a wrong key fails the GCM tag check, which surfaces as a
 * SecurityException.
 */
package com.solmevel.miseb.frp.client.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 协议加密工具：AES-256-GCM，密钥由authCode派生
 *
 * 密文格式：[IV(12字节)] + [密文 + 认证标签(16字节)]
 */
public class FrpCrypto {

    /**
     * GCM works as a stream mode, so no padding is added: the ciphertext is as long as the
     * plaintext, plus the tag.
     */
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decryptToString treats exactly this many leading bytes of its input as the IV.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes to every doFinal result.
     */
    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 由authCode派生密钥（SHA-256）
     */
    public static byte[] deriveKey(String authCode) {
        try {
            // SHA-256 always yields 32 bytes, so any auth code, whatever its length, gives an
            // AES-256 key.
            return MessageDigest.getInstance("SHA-256").digest(authCode.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("派生密钥失败", e);
        }
    }

    /**
     * 加密，每次使用新的随机IV
     */
    public static byte[] encrypt(byte[] plain, byte[] key) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each call draws its own IV, so encrypting the same plaintext twice gives different
            // output under one key.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain);
            // Example: a 7-byte plaintext becomes 12 IV bytes, then 7 + 16 encrypted bytes, 35 in
            // all.
            return ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("加密失败", e);
        }
    }

    /**
     * 解密为UTF-8文本，校验失败抛出SecurityException
     */
    public static String decryptToString(byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The IV is read in place from the first 12 bytes of the input, with no copy.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // The tag is checked inside doFinal, so no plaintext is returned unless the whole
            // message verifies.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            // A bad tag, a wrong key or a cipher setup failure all become the same unchecked
            // SecurityException.
            throw new SecurityException("数据完整性校验失败", e);
        }
    }
}
