/*
 * MD5-hashes strings into fixed-length hex, which download file names are built from.
 */
package com.miui.zeus.mimo.sdk;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * @return the MD5 of the string in 32 hex digits, "" for null
     */
    public static String hash(String s) {
        if (s == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the number positive and %032x restores leading zeros, so every digest
            // gives exactly 32 lowercase hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
