/*
 * Drives real installs end to end against a local MockWebServer. A recorder lists every
 * InstallCallback event in order, and the tests check that order, the files left in the plugin
 * folder and the loader state. Each test enqueues one response for each request it expects. The
 * cases cover a full install with a native lib, skipping the download through mark.json, and each
 * failure code reaching the callback.
 */
package com.dortefen.certify.pluginloader.install;

import static com.dortefen.certify.pluginloader.PluginTestSupport.apk;
import static com.dortefen.certify.pluginloader.PluginTestSupport.idleUntil;
import static com.dortefen.certify.pluginloader.PluginTestSupport.md5;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dortefen.certify.pluginloader.bean.ApkPlugin;
import com.dortefen.certify.pluginloader.loader.LoadError;
import com.dortefen.certify.pluginloader.loader.PluginLoader;
import com.dortefen.certify.pluginloader.storage.PluginPathManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PluginInstallerTest {

    /**
     * Robolectric's application; its files dir holds the plugins folder that the assertions
     * inspect.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // Binds to loopback; port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Installers read PluginPathManager.INSTANCE, so it is set before every test.
        PluginPathManager.init(context);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static final class Recorder implements InstallCallback {
        /**
         * Event names in arrival order. Failures carry their code, so one list shows both the
         * order and the cause.
         */
        final List<String> events = new ArrayList<>();
        String progress;

        @Override
        public void downloadSuccess(File file) {
            events.add("downloaded");
        }

        @Override
        public void downloadError(String message) {
            events.add("downloadError " + message);
        }

        @Override
        public void onDownloading(long current, long total) {
            // Keeps only the latest progress, which is size/size after a full download. It adds a
            // single downloading event however many chunks arrive.
            progress = current + "/" + total;
            if (!events.contains("downloading")) {
                events.add("downloading");
            }
        }

        @Override
        public void onInstallSuccess() {
            events.add("installed");
        }

        @Override
        public void onInstallFailed(InstallError error) {
            events.add("installFailed " + error.code);
        }

        @Override
        public void onLoadOK() {
            events.add("loaded");
        }

        @Override
        public void onLoadFailed(LoadError error) {
            events.add("loadFailed " + error.code + " " + error.message);
        }
    }

    private ApkPlugin serve(String name, Buffer body, String md5) {
        server.enqueue(new MockResponse().setBody(body));
        // MockWebServer's default queue serves the enqueued responses in order whatever the path,
        // so the path only labels the request.
        return new ApkPlugin(name, "1.0", "x86", md5, server.url("/" + name + ".apk").toString());
    }

    /** Runs an install as a host app would and waits until an event starting with last. */
    private Recorder install(ApkPlugin plugin, String last) throws Exception {
        Recorder recorder = new Recorder();
        // Events may still arrive after run returns, so the wait below decides when the list is
        // final.
        new PluginInstaller(context, plugin, recorder).run();
        // Returns after ten seconds even if last never arrives; the assertions then fail on the
        // incomplete list.
        idleUntil(() -> recorder.events.stream().anyMatch(event -> event.startsWith(last)));
        return recorder;
    }

    @Test
    public void installsExtractsMarksAndLoads() throws Exception {
        // Takes a real shared library from the running JDK so that System.load can succeed inside
        // the test JVM.
        byte[] lib = Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libsyslookup.so"));
        // Only the x86 entry matches the plugin's abi, so the arm64-v8a lib must not appear in the
        // lib folder.
        Buffer apk = apk(Map.of("classes.dex", new byte[] {1}, "lib/x86/libsyslookup.so", lib,
                "lib/arm64-v8a/libother.so", new byte[] {2}));
        // Measured before serving: the clone is what the server consumes, and the original keeps
        // its full size.
        long size = apk.size();
        ApkPlugin plugin = serve("full", apk.clone(), md5(apk));

        Recorder recorder = install(plugin, "loaded");

        assertEquals(Arrays.asList("downloading", "downloaded", "installed", "loaded"), recorder.events);
        // Both numbers equal the body size, which shows the server sent a content length and every
        // byte was counted.
        assertEquals(size + "/" + size, recorder.progress);
        assertTrue(PluginLoader.Holder.get().loadedPlugins.contains(plugin));
        File pluginDir = new File(context.getFilesDir(), "plugins/full");
        assertEquals(size, new File(pluginDir, "full.apk").length());
        assertArrayEquals(new String[] {"libsyslookup.so"}, new File(pluginDir, "lib/x86").list());
        JSONObject mark = new JSONObject(new String(Files.readAllBytes(new File(pluginDir, "mark.json").toPath())));
        assertEquals("full 1.0 x86", mark.getString("name") + " " + mark.getString("version") + " " + mark.getString("abi"));
        // After install the cache copy is gone, so the apk exists only in the plugin folder.
        assertFalse(new File(context.getCacheDir(), "full.apk").exists());
    }

    @Test
    public void matchingMarkSkipsTheDownloadAndAStaleOneDoesNot() throws Exception {
        ApkPlugin plugin = new ApkPlugin("skip", "1.0", "x86", "", server.url("/skip.apk").toString());
        File mark = new File(PluginPathManager.INSTANCE.get().getPluginDir(plugin), "mark.json");
        // Written before any install, so no apk exists; the install has only this mark to go on.
        Files.write(mark.toPath(), "{\"name\":\"skip\",\"version\":\"1.0\",\"abi\":\"x86\"}".getBytes());

        assertEquals(Arrays.asList("installed"), install(plugin, "installed").events);
        // No request reached the server, which shows the download was skipped.
        assertEquals(0, server.getRequestCount());

        // Same name and abi but an older version makes the mark stale.
        Files.write(mark.toPath(), "{\"name\":\"skip\",\"version\":\"0.9\",\"abi\":\"x86\"}".getBytes());
        // The 404 ends the download quickly; the test then checks only that one request went out
        // and the mark is gone.
        server.enqueue(new MockResponse().setResponseCode(404));
        List<String> events = install(plugin, "downloadError").events;
        assertEquals(1, server.getRequestCount());
        assertTrue(events.toString(), events.get(0).startsWith("downloadError HTTP 404"));
        // The stale mark is gone after the failed download.
        assertFalse(mark.exists());
    }

    @Test
    public void eachFailureReachesTheCallback() throws Exception {
        // An empty body ends the read loop at once, so no downloading event appears and -11
        // follows downloaded.
        ApkPlugin empty = serve("empty", new Buffer(), "");
        assertEquals(Arrays.asList("downloaded", "installFailed -11"), install(empty, "installFailed").events);

        Buffer apk = apk(Map.of("classes.dex", new byte[] {1}));
        // A valid zip whose expected md5 can't match gives -13, and the cached download is
        // removed.
        ApkPlugin mismatch = serve("mismatch", apk.clone(), "0123456789abcdef0123456789abcdef");
        assertEquals(Arrays.asList("downloading", "downloaded", "installFailed -13"),
                install(mismatch, "installFailed").events);
        assertFalse(new File(context.getCacheDir(), "mismatch.apk").exists());

        // The md5 matches but the content is not a zip, which gives -14.
        Buffer notZip = new Buffer().writeUtf8("not a zip");
        ApkPlugin broken = serve("broken", notZip.clone(), md5(notZip));
        assertEquals(Arrays.asList("downloading", "downloaded", "installFailed -14"),
                install(broken, "installFailed").events);

        // A lib at the right path whose bytes no loader accepts: install succeeds, then loading
        // fails with -21 and names the file.
        Buffer badLib = apk(Map.of("lib/x86/libbad.so", "not elf".getBytes()));
        ApkPlugin bad = serve("bad", badLib.clone(), md5(badLib));
        List<String> events = install(bad, "loadFailed").events;
        // Only the first three events are compared exactly, because the load failure message
        // varies and is checked separately below.
        assertEquals(Arrays.asList("downloading", "downloaded", "installed"), events.subList(0, 3));
        assertTrue(events.get(3), events.get(3).startsWith("loadFailed -21 ") && events.get(3).contains("libbad.so"));

        // The url is taken before shutdown, so the request hits a closed port, fails inside OkHttp
        // and ends in downloadError.
        String url = server.url("/gone.apk").toString();
        server.shutdown();
        ApkPlugin gone = new ApkPlugin("gone", "1.0", "x86", "", url);
        assertTrue(install(gone, "downloadError").events.get(0).startsWith("downloadError"));
    }
}
