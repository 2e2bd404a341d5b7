/*
 * Calls System.load on the absolute path of each listed name under libDir, in list order. The
 * result goes to the LoadCallback on whatever thread runs the task.
 */
package com.dortefen.certify.pluginloader.loader;

import com.dortefen.certify.pluginloader.util.PluginLog;

import java.io.File;
import java.util.List;

/**
 * Loads each named lib from libDir in order. The first that fails stops the task with error -21;
 * otherwise onLoadOK is reported, also when there is no lib.
 */
public final class LibLoadTask implements Runnable {

    private final List<String> libNames;
    private final File libDir;
    private final LoadCallback callback;

    public LibLoadTask(List<String> libNames, File odexDir, File libDir, LoadCallback callback) {
        this.libNames = libNames;
        this.libDir = libDir;
        this.callback = callback;
    }

    @Override
    public void run() {
        for (String name : libNames) {
            File lib = new File(libDir, name);
            try {
                // System.load needs an absolute path. A file that isn't a loadable library throws
                // UnsatisfiedLinkError, as the installer test shows with a lib whose bytes are
                // plain text.
                System.load(lib.getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                PluginLog.error("LibLoadTask", "Failed to load " + lib, e);
                // The linker's message is passed on unchanged; the installer test expects it to
                // contain the lib's file name.
                callback.onLoadFailed(new LoadError(-21, e.getMessage()));
                // Returning skips the remaining names and onLoadOK, so each run makes exactly one
                // callback.
                return;
            }
        }
        callback.onLoadOK();
    }
}
