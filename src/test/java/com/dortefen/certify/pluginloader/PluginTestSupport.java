/*
 * Helpers for plugin tests. They build an in-memory zip to serve as an apk, hash it in the same
 * lower-case 32-digit hex form as IoUtils.md5, and pump Robolectric's main looper while waiting
 * for callbacks that arrive asynchronously.
 */
package com.dortefen.certify.pluginloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okio.Buffer;

public final class PluginTestSupport {

    /** A zip, as a plugin apk, of the given entries. */
    public static Buffer apk(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the ZipOutputStream writes the zip's central directory, so bytes is complete
        // only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        // Reading an okio Buffer consumes it, so callers clone the result before handing it to the
        // server.
        return new Buffer().write(bytes.toByteArray());
    }

    public static String md5(Buffer data) throws Exception {
        // snapshot copies the bytes without consuming data, so the same buffer can still be served
        // afterwards.
        byte[] digest = MessageDigest.getInstance("MD5").digest(data.snapshot().toByteArray());
        // Sign 1 makes BigInteger read the digest as unsigned, and %032x restores leading zeros,
        // so a digest starting with 0x0f keeps its 0f.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** Runs the main looper's posts until done holds, for ten seconds at most. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops when done holds or after ten seconds, without failing; a timeout surfaces in the
        // caller's assertions.
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives OkHttp's thread time to make progress between passes over the
            // looper.
            Thread.sleep(10);
        }
    }
}
