/*
 * Builds a vertical layout with a header, a progress view and a failure view, reads the plugin
 * from the launch extras and runs PluginInstaller on it with this activity as the callback. Every
 * callback writes its event into the header or the failure view. Any failure offers a Retry that
 * runs a fresh installer for the same plugin. Without a url extra the header says so and nothing
 * is installed.
 */
package com.host.app.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.dortefen.certify.pluginloader.bean.ApkPlugin;
import com.dortefen.certify.pluginloader.install.InstallCallback;
import com.dortefen.certify.pluginloader.install.InstallError;
import com.dortefen.certify.pluginloader.install.PluginInstaller;
import com.dortefen.certify.pluginloader.loader.LoadError;
import com.dortefen.certify.pluginloader.storage.PluginPathManager;
import com.dortefen.cityselect.view.HeaderItemView;
import com.dortefen.cityselect.view.LocateFailureView;
import com.dortefen.cityselect.view.LocatingView;

import java.io.File;

/**
 * The start: installs the plugin that the launch intent's extras name (name, version, abi, md5
 * and url) and shows each event on the three views.
 */
public class MainActivity extends Activity implements InstallCallback {

    private HeaderItemView headerView;
    private LocateFailureView failureView;
    private ApkPlugin plugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before an installer is created, because PluginPathManager.INSTANCE stays empty
        // until then; on each onCreate it just replaces the instance.
        PluginPathManager.init(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        headerView = new HeaderItemView(this);
        LocatingView locatingView = new LocatingView(this);
        failureView = new LocateFailureView(this);
        layout.addView(headerView);
        layout.addView(locatingView);
        layout.addView(failureView);
        setContentView(layout);

        Intent intent = getIntent();
        // Only url is checked, so any other missing extra reaches ApkPlugin as null.
        if (intent.getStringExtra("url") == null) {
            headerView.setTitle("No plugin given");
            return;
        }
        plugin = new ApkPlugin(intent.getStringExtra("name"), intent.getStringExtra("version"),
                intent.getStringExtra("abi"), intent.getStringExtra("md5"), intent.getStringExtra("url"));
        locatingView.setTitleAndIcon("Installing " + plugin.getName());
        install();
    }

    private void install() {
        // Every call, including each Retry, creates and runs a separate PluginInstaller for the
        // same plugin.
        new PluginInstaller(this, plugin, this).run();
    }

    private void showFailure(String message) {
        // The Retry action starts install again; each failure sets the failure view's message
        // again.
        failureView.setContent(message, "Retry", view -> install());
    }

    @Override
    public void downloadSuccess(File file) {
        // The char is the letter the header shows in its icon beside the text.
        headerView.setContent("Downloaded " + plugin.getName(), 'D');
    }

    @Override
    public void downloadError(String message) {
        showFailure("Download failed: " + message);
    }

    @Override
    public void onDownloading(long current, long total) {
        // total is -1 when the server sends no length, which shows as, for example, Downloading
        // 500/-1.
        headerView.setContent("Downloading " + current + "/" + total, 'D');
    }

    @Override
    public void onInstallSuccess() {
        headerView.setContent("Installed " + plugin.getName(), 'I');
    }

    @Override
    public void onInstallFailed(InstallError error) {
        showFailure("Install failed (" + error.code + "): " + error.message);
    }

    @Override
    public void onLoadOK() {
        // MainActivityTest waits for this exact text, Loaded demo, as the end of a good install.
        headerView.setContent("Loaded " + plugin.getName(), 'L');
    }

    @Override
    public void onLoadFailed(LoadError error) {
        showFailure("Load failed (" + error.code + "): " + error.message);
    }
}
