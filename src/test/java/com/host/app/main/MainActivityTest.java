/*
 * Launches MainActivity with all five extras pointing at a local server and waits until the header
 * reads Loaded demo. This covers download, install and load through the real views.
 */
package com.host.app.main;

import static com.dortefen.certify.pluginloader.PluginTestSupport.apk;
import static com.dortefen.certify.pluginloader.PluginTestSupport.idleUntil;
import static com.dortefen.certify.pluginloader.PluginTestSupport.md5;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void installsThePluginNamedByTheExtras() throws Exception {
        // try-with-resources shuts the server down even when the wait or the assertion fails.
        try (MockWebServer server = new MockWebServer()) {
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // An apk without libs, so the load step has no library that could fail.
            Buffer apk = apk(Map.of("classes.dex", new byte[] {1}));
            server.enqueue(new MockResponse().setBody(apk.clone()));
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                    .putExtra("name", "demo").putExtra("version", "1").putExtra("abi", "x86")
                    .putExtra("md5", md5(apk)).putExtra("url", server.url("/demo.apk").toString());

            // setup runs onCreate through onResume; onCreate starts the install.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            // The content frame's first child is the activity's LinearLayout. Its child 0 is the
            // header, whose child 1 holds the title text.
            ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            TextView header = (TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1);
            // Waits at most ten seconds; if Loaded demo never appears, the assertion below fails
            // and shows the actual text.
            idleUntil(() -> header.getText().toString().equals("Loaded demo"));

            assertEquals("Loaded demo", header.getText().toString());
        }
    }
}
