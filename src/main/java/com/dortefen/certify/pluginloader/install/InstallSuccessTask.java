/*
 * Runnable that calls onInstallSuccess on its callback when run, so the success report can be
 * posted.
 */
package com.dortefen.certify.pluginloader.install;

final class InstallSuccessTask implements Runnable {

    private final InstallCallback callback;

    InstallSuccessTask(InstallCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.onInstallSuccess();
    }
}
