/*
 * Lays out each plugin under <filesDir>/plugins/<name>/, with lib/<abi>/ and odex/ beneath it and
 * the apk stored as <name>.apk. Each directory getter calls mkdirs on every call, so folders
 * appear on demand. init publishes a single instance through INSTANCE.
 */
package com.dortefen.certify.pluginloader.storage;

import android.content.Context;

import com.dortefen.certify.pluginloader.bean.ApkPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The folders of each plugin under one root. Every folder exists when it is handed out.
 */
public final class PluginPathManager {

    /**
     * Empty until init(Context) is called, which must happen before the first PluginInstaller is
     * made.
     */
    public static final AtomicReference<PluginPathManager> INSTANCE = new AtomicReference<>();

    private final File root;

    private PluginPathManager(File root) {
        this.root = root;
    }

    public static void init(Context context) {
        // Calling init again replaces the instance; for the same Context the root stays the same
        // path.
        INSTANCE.set(new PluginPathManager(new File(context.getFilesDir(), "plugins")));
    }

    private static File dir(File parent, String name) {
        File dir = new File(parent, name);
        // mkdirs also creates missing parents, so plugins/demo/lib/x86 can appear in one call.
        dir.mkdirs();
        return dir;
    }

    public File getPluginDir(ApkPlugin plugin) {
        return dir(root, plugin.getName());
    }

    public File getApkFile(ApkPlugin plugin) {
        // Only the plugin folder is created; the apk file itself may not exist yet.
        return new File(getPluginDir(plugin), plugin.getName() + ".apk");
    }

    public File getLibDir(ApkPlugin plugin, String abi) {
        return dir(dir(getPluginDir(plugin), "lib"), abi);
    }

    public File getOdexDir(ApkPlugin plugin) {
        return dir(getPluginDir(plugin), "odex");
    }

    public List<String> getLibNames(ApkPlugin plugin) {
        // Lists every file name in the plugin's abi folder, for example [libfoo.so]. An empty
        // folder gives an empty, fixed-size list.
        return Arrays.asList(getLibDir(plugin, plugin.getAbi()).list());
    }
}
