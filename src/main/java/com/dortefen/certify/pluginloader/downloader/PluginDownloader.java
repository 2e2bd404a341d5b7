/*
 * Writes one plugin's HTTP response into <cacheDir>/<name>.apk and reports progress after every
 * buffer written. Each response ends with exactly one downloadError or one downloadSuccess.
 * Transport failures arrive through onFailure instead. The call field is only assigned from
 * outside this class.
 */
package com.dortefen.certify.pluginloader.downloader;

import android.content.Context;

import com.dortefen.certify.pluginloader.bean.ApkPlugin;
import com.dortefen.certify.pluginloader.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Streams the plugin's url into the context's cache dir once the caller enqueues call with this
 * as its Callback. Progress, success and errors go to the DownloadCallback on OkHttp's thread.
 */
public final class PluginDownloader implements Callback {

    public final OkHttpClient client = new OkHttpClient();
    public final ApkPlugin plugin;
    public Call call;
    private final File cacheDir;
    private final DownloadCallback callback;

    public PluginDownloader(Context context, ApkPlugin plugin, DownloadCallback callback) {
        this.cacheDir = context.getCacheDir();
        this.plugin = plugin;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        callback.downloadError(e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The name depends only on the plugin name, so a later download of the same plugin
        // overwrites the earlier file.
        File file = new File(cacheDir, plugin.getName() + ".apk");
        // Closing the response also closes its body stream, on every path including the early
        // return for a bad status.
        try (Response closing = response) {
            if (!response.isSuccessful()) {
                callback.downloadError("HTTP " + response.code() + " for " + plugin.getUrl());
                return;
            }
            // OkHttp gives -1 when the server sends no length, and that -1 is passed on as total.
            long total = response.body().contentLength();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long current = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    current += read;
                    // Called once per read. With full reads, a 20000-byte body reports 8192, 16384
                    // and then 20000.
                    callback.onDownloading(current, total);
                }
            } finally {
                // The file is closed before success is reported, so the listener sees all bytes on
                // disk; a failed write still closes it.
                IoUtils.closeQuietly(out);
            }
        } catch (IOException e) {
            // The return keeps downloadSuccess from following an error on the same response.
            callback.downloadError(e.getMessage());
            return;
        }
        // Reached only after a 2xx status and a complete copy, and after the response has been
        // closed.
        callback.downloadSuccess(file);
    }
}
