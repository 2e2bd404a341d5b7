/*
 * Converts the identity record kept beside an installed plugin to and from JSON through one shared
 * converter. toJson builds the object, and fromJson parses text back. Any parse failure or missing
 * key becomes null, so a damaged record reads the same as no record at all.
 */
package com.dortefen.certify.pluginloader.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What mark.json records of an installed plugin.
 */
public final class PluginInfo {

    /**
     * Stateless and shared; Json's private constructor makes this the only instance.
     */
    public static final Json JSON = new Json();

    public final String name;
    public final String version;
    public final String abi;

    public PluginInfo(String name, String version, String abi) {
        this.name = name;
        this.version = version;
        this.abi = abi;
    }

    public static final class Json {

        private Json() {
        }

        public JSONObject toJson(PluginInfo info) {
            try {
                return new JSONObject().put("name", info.name).put("version", info.version).put("abi", info.abi);
            } catch (JSONException e) {
                // Rethrown unchecked, so callers of toJson handle no checked exception.
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Returns null for text that is null or not a JSON object with name, version and abi.
         */
        public PluginInfo fromJson(String text) {
            if (text == null) {
                return null;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A missing key makes getString throw, so a record that lacks any of the three
                // fields returns null through the catch below.
                return new PluginInfo(json.getString("name"), json.getString("version"), json.getString("abi"));
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
