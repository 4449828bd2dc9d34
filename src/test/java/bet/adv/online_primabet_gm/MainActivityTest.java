/*
 * Unit tests for MainActivity under Robolectric covering the first WebView load and its settings,
 * the permission request, the file chooser round trip, the print bridge and the back key. The
 * field initializers build a fresh activity and find its WebView before every test method. Three
 * shadows stand in for device parts Robolectric lacks. PrintService records the print job name and
 * PrintingWebView records the document name given to the print adapter. PickedFile turns a chooser
 * result into a one-element Uri array. The recorded names sit in static fields so the tests can
 * read back what the activity passed.
 */
package bet.adv.online_primabet_gm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PrintService.class, MainActivityTest.PrintingWebView.class, MainActivityTest.PickedFile.class})
public class MainActivityTest
{
    // JUnit makes a new instance for each test, so each test gets its own activity and no view
    // state carries over.
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.webView);

    @Test
    public void opensTheSiteFullScreen()
    {
        // The expected start address carries the utm_source query, so a change to the address or
        // its tracking parameter fails here.
        assertEquals("https://betting-site.example/?utm_source=adv-mobile-app", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void asksForThePermissionsNotYetGranted()
    {
        String[] all = {Manifest.permission.REQUEST_INSTALL_PACKAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        assertArrayEquals(all, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Grants only WRITE_EXTERNAL_STORAGE. The second activity must then drop that one and keep
        // the other two in their original order, which shows the request is filtered per
        // permission rather than all-or-nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all[1]);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[]{all[0], all[2]}, shadowOf(again).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void handsPickedFilesToThePage()
    {
        AtomicReference<Uri[]> received = new AtomicReference<>();
        Uri one = Uri.parse("content://media/1");
        Uri two = Uri.parse("content://media/2");

        // With a single data URI the PickedFile shadow yields {one}.
        Intent picked = pick(received::set, Activity.RESULT_OK, new Intent().setData(one));
        assertEquals(Intent.ACTION_GET_CONTENT, picked.getAction());
        assertArrayEquals(new Uri[]{one}, received.get());

        // With two clip items and no data URI, PickedFile's parseResult would give a single null
        // element. The expected {one, two} therefore means the activity reads the clip items
        // itself, in clip order.
        Intent several = new Intent();
        several.setClipData(ClipData.newRawUri("files", one));
        several.getClipData().addItem(new ClipData.Item(two));
        pick(received::set, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{one, two}, received.get());

        // the user closes the chooser: the page hears null, so that it can ask again
        pick(received::set, Activity.RESULT_CANCELED, null);
        assertNull(received.get());
    }

    /** The page asks for files, the user picks them in the chooser that opens; returns the chooser's intent. */
    private Intent pick(ValueCallback<Uri[]> page, int resultCode, Intent result)
    {
        // The anonymous params describe a page input that accepts any type and allows several
        // files. A true return means the activity kept the page's callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, page, new WebChromeClient.FileChooserParams()
        {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        }));
        // The chooser was started for a result. Passing the result back with that same intent
        // routes it to the activity as the chooser's answer.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, resultCode, result);
        return chooser.intent;
    }

    @Test
    public void printsThePageThroughTheBridge()
    {
        // Simulating the end of a page load makes the activity inject a script that replaces
        // window.print with a call into the Android bridge.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://betting-site.example/");
        assertEquals("javascript:window.print = function() {Android.printDocument();}", shadowOf(webView).getLastLoadedUrl());
        // The bridge object is the activity itself, so printDocument is what the page's script
        // reaches.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));

        activity.printDocument();
        // Runs anything printDocument posted to the main looper before the shadows' static fields
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals("Print document", PrintService.job);
        assertEquals("Document", PrintingWebView.document);
    }

    @Test
    public void backGoesBackInTheWebView()
    {
        // Two pushed entries leave b as the current page with a to go back to.
        shadowOf(webView).pushEntryToHistory("https://betting-site.example/a");
        shadowOf(webView).pushEntryToHistory("https://betting-site.example/b");

        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://betting-site.example/a", webView.getUrl());
        assertFalse(activity.isFinishing());

        // with no page left to go back to, back leaves the app
        while (webView.canGoBack())
        {
            webView.goBack();
        }
        // Once the WebView cannot go back, the key falls through to the activity's default back
        // handling, which finishes it. A full down/up pair is sent, as a real key press would be.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** The device's print service, which Robolectric lacks. */
    @Implements(PrintManager.class)
    public static class PrintService
    {
        /**
         * Static so the test can read it after the activity calls print; nothing resets it between
         * tests.
         */
        static String job;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes)
        {
            job = printJobName;
            return null;
        }
    }

    /** The WebView engine's print adapter, which Robolectric's WebView lacks. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView
    {
        static String document;

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName)
        {
            document = documentName;
            return null;
        }
    }

    /** The WebView engine's reading of one picked file, which Robolectric lacks. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class PickedFile
    {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data)
        {
            // Only the single data URI is read. Any code other than RESULT_OK, including
            // RESULT_CANCELED, gives null, which is what the page hears when the chooser closes.
            return resultCode == Activity.RESULT_OK ? new Uri[]{data.getData()} : null;
        }
    }
}
