/*
 * Reports a download's byte progress, then either its file or its error message.
 */
package com.dortefen.certify.pluginloader.downloader;

import java.io.File;

public interface DownloadCallback {

    void downloadSuccess(File file);

    void downloadError(String message);

    void onDownloading(long current, long total);
}
