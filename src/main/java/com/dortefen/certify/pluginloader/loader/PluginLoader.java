/*
 * Process-wide registry of plugins being installed and plugins loaded, shared through
 * Holder.get(). The install test finds a plugin in loadedPlugins after its libs load.
 */
package com.dortefen.certify.pluginloader.loader;

import com.dortefen.certify.pluginloader.bean.ApkPlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The one loader of the process, which tracks the plugins being installed and those loaded.
 */
public final class PluginLoader {

    /**
     * Single add and contains calls are thread-safe through the synchronized wrapper. Iterating
     * over a set requires holding that set's lock.
     */
    public final Set<ApkPlugin> loadedPlugins = Collections.synchronizedSet(new HashSet<>());
    public final Set<ApkPlugin> installingPlugins = Collections.synchronizedSet(new HashSet<>());

    private PluginLoader() {
    }

    public void markInstalling(ApkPlugin plugin) {
        installingPlugins.add(plugin);
    }

    public static final class Holder {

        /**
         * Created when Holder is first used; the JVM does that once and thread-safely.
         */
        private static final PluginLoader INSTANCE = new PluginLoader();

        public static PluginLoader get() {
            return INSTANCE;
        }
    }
}
