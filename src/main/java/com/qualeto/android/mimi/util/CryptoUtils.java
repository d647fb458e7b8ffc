/*
 * Offers two reversible string encodings. The first is AES encryption with a key derived by
 * seeding a random source, emitted as Base64 text. The second is a lighter XOR scheme that appends
 * its one-byte key and a caller tag. encrypt and decrypt share deriveKey, and a round trip works
 * only if both sides derive the same key. Both return an empty string on any failure, after
 * logging it.
 */
package com.qualeto.android.mimi.util;

import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CryptoUtils {
    private static final Logger logger = LoggerFactory.getLogger(CryptoUtils.class);

    public static String encrypt(String data) {
        try {
            byte[] enc = aesEncrypt(deriveKey("".getBytes("UTF-8")), data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            ByteArrayInputStream bais = new ByteArrayInputStream(enc);
            // Ciphertext is Base64-encoded in 256-byte chunks and the pieces are concatenated.
            // Since 256 is not a multiple of 3, "==" padding closes every full chunk's text; for
            // example, 300 bytes give a 256-byte piece ending "==" and a 44-byte piece ending "=".
            byte[] b = new byte[256];
            int l;
            while ((l = bais.read(b)) != -1) {
                sb.append(Base64.encodeToString(b, 0, l, Base64.DEFAULT));
            }
            org.apache.commons.io.IOUtils.closeQuietly(bais);
            return sb.toString();
        } catch (Exception e) {
            // just catch all exceptions and return empty string
            logger.error("Encrypt Error!", e);
        }
        return "";
    }

    public static String decrypt(String encryptedData) {
        try {
            // encrypt encodes each 256-byte block apart, so padding may end a block mid-stream
            ByteArrayOutputStream enc = new ByteArrayOutputStream();
            // The split falls right after the last "=" of a padding run, so each piece decodes on
            // its own; a final chunk without padding becomes the last piece.
            for (String block : encryptedData.split("(?<==)(?!=)")) {
                byte[] b = Base64.decode(block, Base64.DEFAULT);
                enc.write(b, 0, b.length);
            }
            byte[] dec = aesDecrypt(deriveKey("".getBytes("UTF-8")), enc.toByteArray());
            return new String(dec);
        } catch (Exception e) {
            // just catch all exceptions and return empty string
            logger.error("Decrypt Error!", e);
            e.printStackTrace();
        }
        return "";
    }

    private static byte[] aesEncrypt(byte[] keyBytes, byte[] data) 
            throws InvalidKeyException, NoSuchAlgorithmException, 
                   BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        // A bare "AES" transformation leaves mode and padding to the provider's defaults, so both
        // directions must use the same string to match.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
   }

    private static byte[] aesDecrypt(byte[] keyBytes, byte[] encryptedData) 
            throws InvalidKeyException, NoSuchAlgorithmException,
                   BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(encryptedData);
   }

    /**
     * The generated key can be reproduced only if the seeded random source yields the same bytes
     * for the same seed, which decrypt relies on.
     */
    private static byte[] deriveKey(byte[] password) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator kgen = KeyGenerator.getInstance("AES");
        SecureRandom sr;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            sr = SecureRandom.getInstance("", "Crypto");
        } else {
            sr = SecureRandom.getInstance("");
        }
        sr.setSeed(password);
        try {
            // Key sizes are tried in the order 128, 192, 256; if 256 also fails, the exception
            // propagates and encrypt or decrypt turn it into an empty string.
            kgen.init(128, sr);
        } catch (Exception e) {
            logger.warn("This device doesn't support 128bits, trying 192bits.", e);
            try {
                kgen.init(192, sr);
            } catch (Exception e2) {
                logger.warn("This device doesn't support 192bits, trying 256bits.", e2);
                kgen.init(256, sr);
            }
        }

        return kgen.generateKey().getEncoded();
    }

    public static String xorEncodeWithTag(String source, byte tag) {
        byte[] bytes;

        try {
            bytes = source.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        byte[] key = new byte[1];
        new Random().nextBytes(key);
        // The output layout is the XORed text, then the key byte, then the tag; for example, "ab"
        // becomes 2 + 2 = 4 bytes before Base64.
        ByteBuffer byteBuffer = ByteBuffer.allocate(bytes.length + 2);

        for (int i = 0; i < bytes.length; i++) {
            // Every byte is XORed with the same random byte, which is drawn anew on each call, so
            // equal inputs can give different outputs.
            bytes[i] ^= key[0];
        }

        byteBuffer.put(bytes);
        byteBuffer.put(key[0]);
        byteBuffer.put(tag);

        return Base64.encodeToString(byteBuffer.array(), Base64.DEFAULT);
    }

    public static String xorDecodeWithTag(String encoded) {
        byte[] decoded = Base64.decode(encoded, Base64.DEFAULT);
        int len = decoded.length;
        if (len == 0) {
            // Empty input decodes to zero bytes and yields null rather than an empty string.
            return null;
        }

        // The key sits second from the end; the last byte, the tag, is skipped and is neither
        // returned nor checked.
        byte key = decoded[len - 2];
        for (int i = 0; i < len - 2; i++) {
            decoded[i] ^= key;
        }
        try {
            return new String(decoded, 0, len - 2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
