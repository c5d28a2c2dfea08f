/*
 * Base for the Robolectric tests. Before each test it resets HostUrl, deletes config.txt and
 * starts a MockWebServer on port 80 whose dispatcher answers from the answers map, so a test
 * changes server behaviour by replacing map entries. start() fakes the Wi-Fi MAC and the
 * accessibility setting, then drives MainActivity through its lifecycle. idle advances the main
 * looper's fake clock, and waitFor polls while OkHttp replies arrive on real threads. The
 * remaining helpers read the log panel and the activities that were started.
 */
package com.ixmevo.autobrowser;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/** Starts MainActivity as the device would, with both vendor hosts served on port 80 of this machine (stubs/hosts). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The MAC used by start() with its colons removed, which is the SN that Util.getDeviceSN
     * derives from it.
     */
    static final String SN = "a45046123456";

    final Application app = RuntimeEnvironment.getApplication();
    /** What the server answers, by path; a path not listed answers 404. */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws Exception {
        // HostUrl is static, and the tests expect MainActivity to append the SN to it, so each
        // test puts the base URL back first.
        MainActivity.HostUrl = "http://screens.vendor.example/public/login?sn=";
        // Removes any config.txt left by an earlier test so MainActivity starts without one;
        // delete simply returns false when the file is absent.
        new File(FileUtils.FILE_ROOT, "config.txt").delete();
        answers.put("/public/login", new MockResponse().setBody("<html>screen</html>"));
        answers.put("/screen/checkPageVersion", new MockResponse().setBody("{\"code\":0,\"data\":{\"version\":0}}"));
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Matching uses only the encoded path, so query strings are ignored:
                // /public/login?sn=a45046123456 gets the /public/login answer.
                return answers.getOrDefault(request.getRequestUrl().encodedPath(), new MockResponse().setResponseCode(404));
            }
        });
        // Throws if port 80 is already taken on this machine.
        server.start(80);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    MainActivity start(String mac, boolean accessibility) {
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress(mac);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, accessibility ? 1 : 0);
        // setup() runs create, start, resume and makes the activity visible, as a real launch
        // would.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    MainActivity start() {
        return start("a4:50:46:12:34:56", true);
    }

    static void idle(int seconds) {
        // Runs the tasks that fall due within the given fake time, so steps such as "5 seconds
        // later" run without real waiting; idle(0) runs only the tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds, while the network answers in real time. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give about 10 seconds before the final assertion fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next activity the app started other than Android's permission dialog, or null. */
    Intent nextStarted() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedActivity();
        } while (intent != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction()));
        return intent;
    }

    static TextView logPanel(MainActivity activity) {
        return activity.findViewById(R.id.login_info_text);
    }

    static boolean logs(MainActivity activity, String text) {
        return logPanel(activity).getText().toString().contains(text);
    }

    /** The colour the log panel shows the text in. */
    static int colorOf(MainActivity activity, String text) {
        Spanned log = (Spanned) logPanel(activity).getText();
        int at = log.toString().indexOf(text);
        assertTrue(text, at >= 0);
        // Takes the first ForegroundColorSpan covering the first character of the text, and throws
        // if that character has none.
        return log.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
