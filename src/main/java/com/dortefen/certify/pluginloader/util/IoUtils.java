/*
 * Small file and stream helpers: quiet closing, buffered copying, md5 hashing, reading text and
 * recursive deletion. Failures in md5 and readText come back as null, and failures in deletion are
 * ignored, so none of these throw for I/O problems.
 */
package com.dortefen.certify.pluginloader.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class IoUtils {

    private IoUtils() {
    }

    public static void closeQuietly(Closeable closeable) {
        // A null argument does nothing, and only an IOException from close is swallowed.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies in to out, then closes both, also when the copy fails.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read may fill less than the buffer, so only the first read bytes are written.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The input is closed first. Both closes are quiet, so a close failure never replaces
            // an exception thrown by the copy.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Returns the lower-case hex md5 of the file, or null when it can't be read.
     */
    public static String md5(File file) {
        // Declared outside the try so the finally can close it; it stays null if opening the file
        // fails.
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x pads each byte to two digits and prints negative bytes unsigned: 0x0a gives
                // 0a and -1 gives ff. The 16 digest bytes therefore become 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            // A missing MD5 algorithm is turned into null, the same as a read error.
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Returns the file's text, or null when it can't be read.
     */
    public static String readText(File file) {
        try {
            // Reads the whole file into memory and decodes it as UTF-8; a missing file gives null.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static void deleteFile(File file) {
        clearDir(file, true);
    }

    /**
     * Deletes everything in dir, and dir itself when deleteSelf is true.
     */
    public static void clearDir(File dir, boolean deleteSelf) {
        // listFiles returns null for a plain file or an unreadable folder, so recursion stops
        // there and only the delete below runs.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are always deleted whole, because File.delete removes a folder only
                // once it is empty.
                clearDir(child, true);
            }
        }
        if (deleteSelf) {
            dir.delete();
        }
    }
}
