/*
 * One listener for download, install and load events; on success the tests see them in that order.
 */
package com.dortefen.certify.pluginloader.install;

import com.dortefen.certify.pluginloader.downloader.DownloadCallback;
import com.dortefen.certify.pluginloader.loader.LoadCallback;

/**
 * Everything PluginInstaller reports, always on the thread that made it.
 */
public interface InstallCallback extends DownloadCallback, LoadCallback {

    void onInstallSuccess();

    void onInstallFailed(InstallError error);
}
