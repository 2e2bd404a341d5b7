/*
 * Installs one plugin APK and then loads its native libraries, reporting each stage to an
 * InstallCallback through a Handler. run() first reads mark.json in the plugin directory. If its
 * name, version and ABI match the plugin, success is posted at once; otherwise the directory is
 * cleared and an OkHttp download starts with this object as its DownloadCallback. downloadSuccess
 * validates the file, checks its MD5, copies it into place, extracts libraries, writes the mark
 * file and runs a LibLoadTask, whose result returns through onLoadOK or onLoadFailed. run() must
 * come before downloadSuccess because it sets markFile, and each install failure in
 * downloadSuccess posts one InstallError with its own negative code and returns.
 */
package com.dortefen.certify.pluginloader.install;

import android.content.Context;
import android.os.Handler;

import com.dortefen.certify.pluginloader.storage.PluginPathManager;
import com.dortefen.certify.pluginloader.util.IoUtils;
import com.dortefen.certify.pluginloader.util.PluginLog;
import com.dortefen.certify.pluginloader.bean.ApkPlugin;
import com.dortefen.certify.pluginloader.bean.PluginInfo;
import com.dortefen.certify.pluginloader.downloader.DownloadCallback;
import com.dortefen.certify.pluginloader.downloader.PluginDownloader;
import com.dortefen.certify.pluginloader.loader.LibLoadTask;
import com.dortefen.certify.pluginloader.loader.LoadCallback;
import com.dortefen.certify.pluginloader.loader.LoadError;
import com.dortefen.certify.pluginloader.loader.PluginLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;

public final class PluginInstaller
        implements Runnable, DownloadCallback, LoadCallback {

    private final PluginPathManager pluginDirs;
    private final ApkPlugin plugin;
    private final PluginLoader loader;
    private final InstallCallback callback;
    /**
     * Every callback override below only posts to this handler, so the InstallCallback methods
     * they reach run on the handler's thread.
     */
    private final Handler mainHandler;
    /**
     * Sizes the thread pool that runs the library load task.
     */
    private final int cpuCount;
    private final TimeUnit timeUnit;
    /**
     * Set by run(), and null until then; downloadSuccess reads it when writing the mark.
     */
    private File markFile;
    private final Context context;

    public PluginInstaller(Context context, ApkPlugin plugin,
                           InstallCallback callback) {
        pluginDirs = PluginPathManager.INSTANCE.get();
        loader = PluginLoader.Holder.get();
        // The no-argument Handler binds to the calling thread's Looper, so the installer must be
        // constructed on a thread that has one.
        mainHandler = new Handler();
        cpuCount = Runtime.getRuntime().availableProcessors();
        timeUnit = TimeUnit.SECONDS;
        this.context = context;
        this.plugin = plugin;
        this.callback = callback;
    }

    /**
     * Adds the plugin to the loader's loaded set only when that set exists, then reports success.
     */
    private void notifyLoadOk() {
        Set<ApkPlugin> loadedPlugins = this.loader.loadedPlugins;
        if (loadedPlugins != null) {
            loadedPlugins.add(this.plugin);
        }
        this.callback.onLoadOK();
    }

    private void notifyDownloading(long current, long total) {
        this.callback.onDownloading(current, total);
    }

    private void notifyInstallFailed(InstallError error) {
        this.callback.onInstallFailed(error);
    }

    private void notifyLoadFailed(LoadError error) {
        this.callback.onLoadFailed(error);
    }

    /**
     * I/O failures while copying the APK map to install error code -12, carrying the exception
     * message.
     */
    private void notifyIoError(IOException exception) {
        this.callback.onInstallFailed(new InstallError(
                -12, exception.getMessage()));
    }

    private void notifyDownloadError(String message) {
        this.callback.downloadError(message);
    }

    /**
     * Returns false when the file already exists or cannot be created in three tries. After
     * creation, a failed write is only printed and the method still returns true, so the mark may
     * be empty.
     */
    private boolean writeMarkFile(File markFile) {
        if (!markFile.exists()) {
            // Up to three attempts to create the file
            int attempts = 0;
            boolean created = false;
            while (attempts < 3 && !created) {
                attempts++;
                try {
                    if (!markFile.createNewFile()) {
                        PluginLog.warn("Plugin.FileUtil", "File %s already exists", markFile.getAbsolutePath());
                    }
                    // A false result from createNewFile means the file appeared after the exists()
                    // check; that still counts as created.
                    created = true;
                } catch (Exception e) {
                    // try again
                }
            }
            if (!created) {
                return false;
            }
            PluginLog.debug("Plugin.FileUtil", "Succeed to create file " + markFile.getAbsolutePath());

            // Stores the same three fields that run() compares on the next start to decide whether
            // a reinstall is needed.
            String json = PluginInfo.JSON.toJson(new PluginInfo(this.plugin.getName(), this.plugin.getVersion(), this.plugin.getAbi())).toString();

            FileOutputStream stream = null;

            try {
                stream = new FileOutputStream(markFile);
                stream.write(json.getBytes());
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(stream);
            }

            return true;
        }

        return false;
    }

    private void notifyMarkFailed() {
        this.callback.onInstallFailed(new InstallError(
                -15, "Create mark file error"));
    }

    private void notifyIllegalApk(File apkFile) {
        this.callback.onInstallFailed(
                new InstallError(-11, String.format("Plugin apk %s is illegal!", apkFile.getAbsolutePath())));
    }

    private void notifyMd5Mismatch(String actualMd5) {
        this.callback.onInstallFailed(
                new InstallError(-13, String.format("Failed to check plugin apk md5, expect %s but %s", this.plugin.getMd5(), actualMd5)));
    }

    private void notifyDownloadSuccess(File file) {
        this.callback.downloadSuccess(file);
    }

    /**
     * Returns null on success, or an InstallError with code -14 when the extractor cannot be
     * opened or extraction throws IOException. Once the extractor is opened, it is closed on every
     * path.
     */
    private static InstallError extractLibs(File destApk, File destLibDir, String abi) {
        LibExtractor extractor;
        try {
            extractor = new LibExtractor(destApk, destLibDir, abi);
        } catch (IOException e) {
            return new InstallError(-14, e.getMessage());
        }

        InstallError error;
        try {
            // An invalid lock raises IllegalStateException, which is not caught here and so
            // propagates to the caller.
            if (!extractor.fileLock.isValid()) {
                throw new IllegalStateException("PluginLibExtractor was closed");
            }
            extractor.extract();
            PluginLog.info("Plugin:LibExtractor", "load lib files: true");
            PluginLog.info("PluginInstaller", "Succeed to extract libs");
            error = null;
        } catch (IOException e) {
            PluginLog.error("PluginInstaller", "Failed to load or extract lib files", e);
            error = new InstallError(-14, e.getMessage());
        } finally {
            IoUtils.closeQuietly(extractor);
        }

        return error;
    }

    /**
     * Static route to the private failure notifier; it calls the callback directly on the current
     * thread, without posting.
     */
    public static void forwardInstallError(PluginInstaller installer, InstallError error) {
        installer.notifyInstallFailed(error);
    }

    @Override
    public final void downloadError(String message) {
        this.mainHandler.post(() -> {
            this.notifyDownloadError(message);
        });
    }

    /**
     * The install steps run on the thread that delivers this callback, and only their outcomes are
     * posted. The download itself is announced as successful before the file is checked.
     */
    @Override
    public final void downloadSuccess(File apkFile) {
        this.mainHandler.post(() -> {
            this.notifyDownloadSuccess(apkFile);
        });

        boolean valid = false;
        // A file counts as usable only if it exists, is readable, is a regular file and is
        // non-empty; a zero-length file is rejected with code -11.
        if (apkFile != null && apkFile.exists() && apkFile.canRead() && apkFile.isFile()) {
            if (apkFile.length() > 0L) {
                valid = true;
            }
        }

        if (!valid) {
            this.mainHandler.post(() -> {
                this.notifyIllegalApk(apkFile);
            });
            return;
        }

        String md5 = IoUtils.md5(apkFile);
        boolean md5Matches;
        if (this.plugin.getMd5().equals(md5)) {
            md5Matches = true;
        } else {
            md5Matches = false;
        }

        // The mismatched file is deleted before error -13 is posted, so the bad download does not
        // stay on disk.
        if (!md5Matches) {
            IoUtils.deleteFile(apkFile);
            this.mainHandler.post(() -> {
                this.notifyMd5Mismatch(md5);
            });
            return;
        }

        File dest = this.pluginDirs.getApkFile(this.plugin);

        try {
            // Any APK already at the destination is removed before the downloaded file is copied
            // over it.
            if (dest.exists()) {
                IoUtils.deleteFile(dest);
            }

            try (FileInputStream in = new FileInputStream(apkFile)) {
                IoUtils.copyStream(in, new FileOutputStream(dest));
            }
        } catch (IOException e) {
            this.mainHandler.post(() -> {
                this.notifyIoError(e);
            });
            return;
        }

        // Libraries are extracted from the downloaded file into the lib directory for the plugin's
        // ABI.
        InstallError err = extractLibs(
                apkFile,
                pluginDirs.getLibDir(plugin, plugin.getAbi()),
                plugin.getAbi());
        if (err != null) {
            mainHandler.post(new InstallFailureTask(this, err));
            return;
        }

        // The download is deleted only after extraction has succeeded, because extraction reads
        // from it.
        IoUtils.deleteFile(apkFile);

        // A false result posts error -15, and no libraries are loaded.
        if (!this.writeMarkFile(this.markFile)) {
            this.mainHandler.post(() -> {
                this.notifyMarkFailed();
            });
            return;
        }

        // Install success is posted before the libraries load. The load result arrives later
        // through onLoadOK or onLoadFailed, because this installer is passed as the task's
        // LoadCallback.
        this.mainHandler.post(new InstallSuccessTask(this.callback));
        List<String> libNames = this.pluginDirs.getLibNames(this.plugin);
        File odexDir = this.pluginDirs.getOdexDir(this.plugin);
        File libDir = this.pluginDirs.getLibDir(this.plugin, this.plugin.getAbi());
        // The core size is the CPU count and the maximum is twice that, with a 1 second
        // keep-alive. Because the LinkedBlockingQueue is unbounded, the pool never grows past the
        // core size (for example 8 cores gives 8 threads, never 16). Only one LibLoadTask is
        // submitted, and the pool is shut down once it has run.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(this.cpuCount, 2 * this.cpuCount, 1L, this.timeUnit, new LinkedBlockingQueue<>());
        pool.execute(new LibLoadTask(libNames, odexDir, libDir, this));
        pool.shutdown();
    }

    @Override
    public final void onDownloading(long current, long total) {
        this.mainHandler.post(() -> {
            this.notifyDownloading(current, total);
        });
    }

    @Override
    public final void onLoadFailed(LoadError error) {
        this.mainHandler.post(() -> {
            this.notifyLoadFailed(error);
        });
    }

    @Override
    public final void onLoadOK() {
        this.mainHandler.post(() -> {
            this.notifyLoadOk();
        });
    }

    /**
     * Decides between reporting an existing install and starting a fresh download, and sets
     * markFile, which the later download callbacks rely on.
     */
    @Override
    public final void run() {
        File pluginDir = this.pluginDirs.getPluginDir(this.plugin);
        this.markFile = new File(pluginDir, "mark.json");

        int installed;
        checkMark:
        {
            // Example: a mark with the same name and ABI but a different version fails the match,
            // so installed stays 0 and the plugin is downloaded again.
            if (this.markFile.exists()) {
                PluginInfo info = PluginInfo.JSON.fromJson(IoUtils.readText(this.markFile));
                ApkPlugin current = this.plugin;
                boolean matches;
                // A null parse result or a null plugin counts as no match, which leads to a
                // reinstall.
                if (info != null && current != null && info.name.equals(current.getName()) && info.version.equals(current.getVersion()) && info.abi.equals(current.getAbi())) {
                    matches = true;
                } else {
                    matches = false;
                }

                if (matches) {
                    installed = 1;
                    break checkMark;
                }
            }

            installed = 0;
        }

        if (installed != 0) {
            this.mainHandler.post(new InstallSuccessTask(this.callback));
        } else {
            // The plugin directory is cleared before downloading, so the mark file is removed
            // along with any other leftover files.
            IoUtils.clearDir(this.pluginDirs.getPluginDir(this.plugin), false);
            this.loader.markInstalling(this.plugin);
            PluginDownloader downloader = new PluginDownloader(this.context, this.plugin, this);
            // The request uses the plugin's URL and is enqueued asynchronously, so run() returns
            // without waiting for the download.
            downloader.call = downloader.client.newCall(new Request.Builder().url(downloader.plugin.getUrl()).build());
            downloader.call.enqueue(downloader);
        }
    }
}
