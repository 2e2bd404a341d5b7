/*
 * Immutable description of one plugin to fetch and install. The downloader reads its name and url,
 * and the tests pass it to PluginInstaller and then look for it in PluginLoader's sets.
 */
package com.dortefen.certify.pluginloader.bean;

/**
 * A plugin apk to install: its name, version and abi, the lower-case hex md5 of the apk and the
 * url it is downloaded from.
 */
public final class ApkPlugin {

    /**
     * No equals or hashCode is defined, so a set holding plugins matches only the same instance,
     * not an equal-looking one.
     */
    private final String name;
    private final String version;
    private final String abi;
    private final String md5;
    private final String url;

    public ApkPlugin(String name, String version, String abi, String md5, String url) {
        this.name = name;
        this.version = version;
        this.abi = abi;
        this.md5 = md5;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAbi() {
        return abi;
    }

    public String getMd5() {
        return md5;
    }

    public String getUrl() {
        return url;
    }
}
