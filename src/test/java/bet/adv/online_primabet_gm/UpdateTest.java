/*
 * Tests the update check against an HttpServer bound to a loopback port that the OS picks. Any
 * path ending in .json gets the current release string and every other path gets the APK bytes.
 * Each requested path is recorded, so tests can assert exactly which downloads happened.
 * startServer points the update.endpoint property at the server and prepares the device through
 * AppStart.device. start() then fills in the release JSON and launches MainActivity, and each test
 * waits for the dialog, presses a button, and checks the installer intent and the file saved under
 * Download.
 */
package bet.adv.online_primabet_gm;

import static bet.adv.online_primabet_gm.AppStart.waitForInstaller;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The update check, against a loopback update server that each test starts. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest
{
    /**
     * The served APK is just these bytes; installDownloadsAndStartsTheInstaller compares the saved
     * file against them.
     */
    private static final byte[] APK = "served apk".getBytes(StandardCharsets.UTF_8);
    /**
     * A release whose latest equals this counts as current, as versionRules shows, and the
     * expected download file name embeds it.
     */
    private static final String BUILD = "20240503.7c12388";

    private HttpServer server;
    private String base;
    /**
     * Read by the server thread on each request, so a test may change it between requests. When it
     * is empty the server replies with no body.
     */
    private String release = "";
    /**
     * Written on the server's threads and read on the test thread, hence the copy-on-write list.
     */
    private final List<String> requested = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the OS choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = path.endsWith(".json") ? release.getBytes(StandardCharsets.UTF_8) : APK;
            // For sendResponseHeaders, -1 means no body follows, whereas 0 would mean a chunked
            // body of unknown length.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        // Set before any activity is built here, so every activity in the test checks against this
        // server.
        System.setProperty("update.endpoint", base + "/app_release.json");
        AppStart.device();
        // FileProvider keeps the first test's storage root in a static cache; a device has one storage
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
        // Cleared so a later test class does not inherit an endpoint pointing at a stopped server.
        System.clearProperty("update.endpoint");
    }

    private AlertDialog start(String latest, String chromeLatest, long millis) throws InterruptedException
    {
        // Both ABI entries and a chromeVersion block are served. The tests expect only /app.apk,
        // the armeabi-v7a URL, to be fetched for an app update, never /arm64.apk, so the asserted
        // request lists pin which entry the activity picks.
        release = "{\"latest\":\"" + latest + "\",\"armeabi-v7a\":{\"url\":\"" + base + "/app.apk\"},"
                + "\"arm64-v8a\":{\"url\":\"" + base + "/arm64.apk\"},"
                + "\"chromeVersion\":{\"latest\":\"" + chromeLatest + "\",\"url\":\"" + base + "/chrome.apk\"}}";
        Robolectric.buildActivity(MainActivity.class).setup();
        return AppStart.waitForDialog(millis);
    }

    private static void press(AlertDialog dialog, int button)
    {
        // Idling after the click lets the dialog dismiss and any posted download start before
        // isShowing is checked.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    private static File downloaded()
    {
        // The expected name joins the package name and BUILD rather than the offered latest value,
        // so it is the same in every test.
        return new File(Environment.getExternalStorageDirectory(), "Download/bet.adv.online_primabet_gm-v" + BUILD + ".apk");
    }

    @Test
    public void offersANewerBuildThatLaterDeclines() throws Exception
    {
        // A latest value other than BUILD counts as newer. chromeLatest "1.0" has major 1, below
        // the installed 119, so only the app update is offered.
        AlertDialog dialog = start("20240601.abcdef0", "1.0", 10000);

        assertTrue(dialog.isShowing());
        assertEquals("A new version is available. Download and install it?", shadowOf(dialog).getMessage().toString());
        assertEquals("Install", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Nothing is started, so waitForInstaller spends its full budget of about 5 s before
        // returning null.
        assertNull(waitForInstaller());
        assertFalse(downloaded().exists());
        // Only the release JSON was fetched, so declining downloaded nothing.
        assertEquals(List.of("/app_release.json"), requested);
    }

    @Test
    public void installDownloadsAndStartsTheInstaller() throws Exception
    {
        press(start("20240601.abcdef0", "1.0", 10000), AlertDialog.BUTTON_POSITIVE);
        Intent install = waitForInstaller();

        // Exactly two requests, in order: the check and then the armeabi-v7a APK.
        assertEquals(List.of("/app_release.json", "/app.apk"), requested);
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("bet.adv.online_primabet_gm.fileprovider", install.getData().getAuthority());
        // The installer can read the content URI only through this grant flag.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void offersChromeWhenTheBuildIsCurrent() throws Exception
    {
        // the device has Chrome 119
        press(start(BUILD, "120.0.6099.43", 10000), AlertDialog.BUTTON_POSITIVE);
        // Waited for so that the download request is recorded before the list is checked; the
        // intent itself is not inspected.
        waitForInstaller();
        // latest equals BUILD, so no app download happens, and major 120 is above the installed
        // 119, so the browser APK is fetched.
        assertEquals(List.of("/app_release.json", "/chrome.apk"), requested);
    }

    @Test
    public void noDialogWithoutAnAnswer() throws Exception
    {
        // An empty release is served with no body; after its one request the activity shows no
        // dialog.
        release = "";
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(AppStart.waitForDialog(1500));
        assertEquals(List.of("/app_release.json"), requested);

        // Truncated JSON makes getResponseJson return null rather than throw.
        release = "{\"latest\":\"2024";
        assertNull(VersionUtils.getResponseJson(base + "/app_release.json", VersionsModel.class));

        // With the server stopped the check's request fails, and again no dialog appears.
        server.stop(0);
        assertNull(start("20240601.abcdef0", "1.0", 1500));
    }

    @Test
    public void versionRules()
    {
        VersionsModel model = new VersionsModel();
        // isSameVersion is false both for a null model and for a model whose latest is unset.
        assertFalse(VersionUtils.isSameVersion(null));
        assertFalse(VersionUtils.isSameVersion(model));
        model.latest = BUILD;
        assertTrue(VersionUtils.isSameVersion(model));

        VersionsModel.ChromeVersionsModel chromeVersion = new VersionsModel.ChromeVersionsModel();
        chromeVersion.latest = "120.0.6099.43";
        // Only a lower installed major counts: 119 below 120 is true and an equal 120 is false.
        // Neither 0, which parseVersionMajor returns for unreadable input, nor a null
        // chromeVersion ever counts as lower.
        assertTrue(VersionUtils.isLowerChromeVersion(119, chromeVersion));
        assertFalse(VersionUtils.isLowerChromeVersion(120, chromeVersion));
        assertFalse(VersionUtils.isLowerChromeVersion(0, chromeVersion));
        assertFalse(VersionUtils.isLowerChromeVersion(119, null));

        // parseVersionMajor reads the leading numeric component, 120 here. Text without one, such
        // as "beta", and null both give 0.
        assertEquals(120, VersionUtils.parseVersionMajor("120.0.6099.43"));
        assertEquals(0, VersionUtils.parseVersionMajor("beta"));
        assertEquals(0, VersionUtils.parseVersionMajor(null));
    }
}
