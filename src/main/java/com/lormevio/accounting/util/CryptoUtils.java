package com.lormevio.accounting.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digests as lower-case hex text.
 */
public class CryptoUtils {

    /**
     * The digest of a file's bytes with the given algorithm ("MD5", "SHA-256" ...), or null when
     * the file cannot be read.
     */
    public static String getFileDigest(File file, String algorithm) {
        InputStream in = null;
        try {
            // An unknown algorithm name returns null here, before the file is opened.
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            in = new FileInputStream(file);
            // Reads 8 KB at a time, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte (0x0a becomes "0a"), so MD5 gives 32 characters and
                // SHA-256 gives 64.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            return null;
        } finally {
            // Runs on every path; in is still null when getting the algorithm or opening the file
            // failed.
            AppUtils.closeQuietly(in);
        }
    }

    /** The hex digest of a text's UTF-8 bytes with the given algorithm ("MD5" ...), or null. */
    public static String hash(String text, String algorithm) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            StringBuilder sb = new StringBuilder();
            // UTF-8, so the same text gives the same digest whatever the device's default charset.
            // A null text throws NullPointerException, which is not caught.
            for (byte b : digest.digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
