/*
 * Runs MainActivity once under Robolectric and prints what it shows, for a person to read rather
 * than to assert on. device() first adds to the simulated device what the update flow reaches for:
 * a com.android.chrome package with a version name, a Download folder on external storage, and an
 * activity that accepts APK content URIs. UpdateTest calls device() as well. After setup the run
 * polls the main looper for the update dialog and may press the button named by the answer
 * property. It then polls for the install intent and lists what landed in Download.
 */
package bet.adv.online_primabet_gm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/**
 * Starts the app as the launcher does, with Robolectric as its Android host, and prints what it shows:
 * mvn -q test -Dtest=AppStart [-Dupdate.endpoint=URL] [-Danswer=positive|negative]
 * where answer presses that button of the update dialog, as the user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    /** What a device has and Robolectric's doesn't: a Download folder, a package installer and Chrome 119. */
    static void device() throws Exception
    {
        // The package is registered with only a version name; UpdateTest relies on its major, 119,
        // being below the offered 120 when it expects the browser APK to be fetched.
        PackageInfo chrome = new PackageInfo();
        chrome.packageName = "com.android.chrome";
        chrome.versionName = "119.0.6045.163";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(chrome);
        // The result of mkdirs is ignored, so a repeat call with the folder already present
        // changes nothing.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        // Gives the install intent something to resolve to: an activity matching ACTION_VIEW on
        // content URIs of the APK MIME type. The component only has to be registered; its class is
        // never run.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(installer, filter);
    }

    /** Waits for the update check's dialog; null when none shows in time. */
    static AlertDialog waitForDialog(long millis) throws InterruptedException
    {
        // Each pass runs whatever is queued on the main looper, so results posted from the
        // background check reach the UI, then sleeps 50 ms. The deadline is wall-clock, so millis
        // of 5000 gives about 100 passes.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50))
        {
            shadowOf(Looper.getMainLooper()).idle();
            // The latest dialog is any dialog shown in this test, not only the update one.
            if (ShadowAlertDialog.getLatestAlertDialog() != null)
            {
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        }
        return null;
    }

    /** Waits for the installer to be started, past the permission request; null when none starts in time. */
    static Intent waitForInstaller() throws InterruptedException
    {
        // Polls at most 100 times. A null poll sleeps 50 ms, so an empty queue gives up after
        // about 5 s. Non-VIEW starts, such as the permission request, are consumed with no sleep,
        // but each still uses one of the 100 passes.
        for (int i = 0; i < 100; i++)
        {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && Intent.ACTION_VIEW.equals(started.getAction()))
            {
                return started;
            }
            Thread.sleep(started == null ? 50 : 0);
        }
        return null;
    }

    @Test
    public void start() throws Exception
    {
        device();
        // setup() drives the activity through create, start and resume, so the first load and the
        // permission request have already happened when the lines below print them.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("== WebView: " + shadowOf(webView).getLastLoadedUrl() + ", JavaScript " + webView.getSettings().getJavaScriptEnabled()
                + ", DOM storage " + webView.getSettings().getDomStorageEnabled() + "; action bar shown: " + activity.getSupportActionBar().isShowing());
        System.out.println("== permissions asked: " + Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A null here ends the run without pressing anything, so a slow or absent update.endpoint
        // shows as "no update offered".
        AlertDialog dialog = waitForDialog(5000);
        if (dialog == null)
        {
            System.out.println("== no update offered");
            return;
        }
        System.out.println("== dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // Without -Danswer the run stops after printing the dialog. Any value other than
        // "positive" presses the negative button.
        String answer = System.getProperty("answer", "");
        if (answer.isEmpty())
        {
            return;
        }
        dialog.getButton("positive".equals(answer) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // Drains the handlers posted by the click before isShowing is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== pressed " + answer + "; dialog shown: " + dialog.isShowing());
        Intent installer = waitForInstaller();
        System.out.println("== installer started: " + (installer == null ? "none" : installer.getData() + " " + installer.getType()));
        // listFiles would return null for a missing folder; device() created it at the start.
        for (File saved : new File(Environment.getExternalStorageDirectory(), "Download").listFiles())
        {
            System.out.println("== saved: " + saved + " (" + saved.length() + " bytes)");
        }
    }
}
