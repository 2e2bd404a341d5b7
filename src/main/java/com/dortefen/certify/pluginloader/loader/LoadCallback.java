/*
 * Ends a load with either success or a LoadError.
 */
package com.dortefen.certify.pluginloader.loader;

public interface LoadCallback {

    void onLoadOK();

    void onLoadFailed(LoadError error);
}
