/*
 * Runnable that hands its stored InstallError to PluginInstaller.forwardInstallError along with
 * its installer, so the report can be deferred to whoever runs it.
 */
package com.dortefen.certify.pluginloader.install;

final class InstallFailureTask implements Runnable {

    private final PluginInstaller installer;
    private final InstallError error;

    InstallFailureTask(PluginInstaller installer, InstallError error) {
        this.installer = installer;
        this.error = error;
    }

    @Override
    public void run() {
        PluginInstaller.forwardInstallError(installer, error);
    }
}
