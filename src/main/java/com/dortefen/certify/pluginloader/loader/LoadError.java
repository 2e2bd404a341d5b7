/*
 * Load failure with a code and a message; LibLoadTask uses -21 with the linker's message.
 */
package com.dortefen.certify.pluginloader.loader;

public final class LoadError {

    public final int code;
    public final String message;

    public LoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
