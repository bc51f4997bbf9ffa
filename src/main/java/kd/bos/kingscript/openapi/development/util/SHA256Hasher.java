/*
 * Turns script text into a fixed-length digest so that local and cloud copies can be compared by
 * value without sending the text.
 */
package kd.bos.kingscript.openapi.development.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 脚本内容摘要
 */
public class SHA256Hasher {

    /**
     * Lowercase hex SHA-256 of the UTF-8 bytes of the text.
     */
    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // %02x prints a byte as unsigned with two digits, so -1 gives "ff" and 10 gives
                // "0a", and every result is 64 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform must provide SHA-256, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
