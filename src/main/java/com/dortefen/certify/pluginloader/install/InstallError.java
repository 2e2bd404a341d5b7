/*
 * Failure passed to onInstallFailed; the tests expect codes -11, -13 and -14.
 */
package com.dortefen.certify.pluginloader.install;

public final class InstallError {

    public final int code;
    public final String message;

    public InstallError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
