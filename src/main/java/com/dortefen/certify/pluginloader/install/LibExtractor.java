/*
 * Opens the apk as a zip and takes an exclusive file lock while it is being built, so construction
 * waits while another process holds that lock. extract writes every shared library that sits
 * directly under lib/<abi>/ into libDir and overwrites files with the same name. The zip and the
 * lock stay held until close, which must follow extract to free them.
 */
package com.dortefen.certify.pluginloader.install;

import com.dortefen.certify.pluginloader.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Copies the apk's lib/&lt;abi&gt;/*.so files into libDir while holding a lock on a file beside
 * libDir, so two extractions of one plugin don't overlap. close() releases the lock and the zip.
 */
final class LibExtractor implements Closeable {

    public final FileLock fileLock;
    private final ZipFile zip;
    private final RandomAccessFile lockFile;
    private final File libDir;
    private final String prefix;

    LibExtractor(File apk, File libDir, String abi) throws IOException {
        this.zip = new ZipFile(apk);
        // With PluginPathManager's layout, libDir's parent is the plugin's lib folder, so each abi
        // gets its own lock file there.
        this.lockFile = new RandomAccessFile(new File(libDir.getParentFile(), abi + ".lock"), "rw");
        // lock() blocks until no other process holds a lock on this file.
        this.fileLock = lockFile.getChannel().lock();
        this.libDir = libDir;
        this.prefix = "lib/" + abi + "/";
    }

    void extract() throws IOException {
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            // For abi x86, lib/x86/libfoo.so is copied. lib/x86/sub/libfoo.so has a slash after
            // the prefix, and lib/arm64-v8a/libother.so has a different prefix, so both are
            // skipped.
            if (name.startsWith(prefix) && name.endsWith(".so") && name.indexOf('/', prefix.length()) < 0) {
                File lib = new File(libDir, name.substring(prefix.length()));
                // copyStream closes both streams itself, so each entry's streams are released even
                // when that copy fails.
                IoUtils.copyStream(zip.getInputStream(entry), new FileOutputStream(lib));
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // The finally closes the lock file, which releases its lock, even if closing the zip
            // throws.
            zip.close();
        } finally {
            lockFile.close();
        }
    }
}
