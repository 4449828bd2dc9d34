/*
 * Shows a fixed website in a full-screen WebView and, in the background, checks a remote JSON
 * descriptor to offer an APK download. onCreate hides the action bar, asks for install and storage
 * permissions, builds the update dialog, starts the version check, and then wires the WebView with
 * a file-chooser bridge, a print bridge exposed to page script as "Android", and the first page
 * load. The version checker runs on a worker thread, stores a URL in downloadApkEndpoint and posts
 * the dialog to the main thread. The dialog's positive button reads that field and starts a
 * download, which saves the APK and hands it to the system installer.
 */
package bet.adv.online_primabet_gm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity
{
    /**
     * Holds the WebView's pending file-chooser callback from onShowFileChooser until the launcher
     * result arrives; each new chooser request replaces it, and the shown code never resets it to
     * null.
     */
    private ValueCallback<Uri[]> mUploadMessage;
    private WebView mWebView;
    /**
     * Set by the version checker on a worker thread just before the dialog is posted, and read on
     * the main thread when the positive button is pressed.
     */
    private String downloadApkEndpoint;
    /**
     * Created once in onCreate and reused for both the app-update prompt and the Chrome-update
     * prompt; either button cancels it.
     */
    private AlertDialog updateAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //скрываем ActionBar, возможно лучше обрезать его стилями в styles.xml
        {
            ActionBar ab = getSupportActionBar ();
            if (ab != null)
            {
                ab.hide();
            }
        }

        //разрешения на запись и скачивание apk
        {
            // Only permissions not yet granted are requested, with request code 1; no result
            // handler is overridden, so nothing here waits for the user's answer.
            this.requestPermissions(this, Arrays.asList(
                    android.Manifest.permission.REQUEST_INSTALL_PACKAGES,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE));
        }

        //окно обновления
        {
            // Must be built before startVersionChecker, because the task that the checker posts
            // calls show on this field.
            updateAlertDialog = getAlertDialog();
        }

        //посмотрим обновления в отдельном потоке
        {
            startVersionChecker();
        }

        //включим webView
        {
            mWebView = findViewById(R.id.webView);
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);

            // Registered inside onCreate because the Activity Result API requires registration
            // before the activity is started; registering later throws IllegalStateException.
            final ActivityResultLauncher<Intent> fileChooserLauncher =
                    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result ->
                        {
                            // A result that arrives with no pending callback is dropped.
                            if (null == mUploadMessage)
                                return;

                            Intent data = result.getData();
                            // A cancelled chooser usually returns no Intent, so the request is
                            // completed with null, meaning no files were picked.
                            if (null == data)
                            {
                                mUploadMessage.onReceiveValue(null);
                                return;
                            }

                            Uri[] results;

                            // When several files are picked they arrive in ClipData and are copied
                            // one by one, so three picked images give a three-element array; a
                            // single pick goes through parseResult instead.
                            ClipData clipData = data.getClipData();

                            if (clipData == null)
                            {
                                // parseResult returns null for a non-OK result code and otherwise
                                // the single data URI.
                                results = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), data);
                            }
                            else
                            {
                                List<Uri> list = new ArrayList<>();
                                for (int i = 0; i < clipData.getItemCount(); i++)
                                {
                                    list.add(clipData.getItemAt(i).getUri());
                                }
                                results = list.toArray(new Uri[]{});
                            }

                            mUploadMessage.onReceiveValue(results);
                        }
                    );

            mWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                {
                    // Returning true below means this code owns the request and must answer the
                    // callback, which the launcher result does.
                    mUploadMessage = filePathCallback;

                    Intent intent = fileChooserParams.createIntent();

                    fileChooserLauncher.launch(intent);

                    return true;
                }
            });

            mWebView.setWebViewClient(new WebViewClient()
            {
                // Runs after every page load, so each new document has window.print replaced by a
                // call into printDocument through the "Android" bridge.
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    // Override window.print to use the Android print service
                    mWebView.loadUrl("javascript:window.print = function() {" +
                            "Android.printDocument();" +
                            "}");
                }
            });

            // Add JavaScript interface to expose the printDocument method to JavaScript
            mWebView.addJavascriptInterface(MainActivity.this, "Android");

            //закидываем целевой сайт
            mWebView.loadUrl("https://betting-site.example/?utm_source=adv-mobile-app");
        }
    }

    // Method to handle print request triggered from JavaScript
    @JavascriptInterface
    public void printDocument()
    {
        // JavaScript bridge methods are called on a WebView background thread, and the print
        // adapter must be created on the UI thread, so the work is posted there.
        runOnUiThread(() ->
        {
            PrintManager printManager = (PrintManager) MainActivity.this.getSystemService(Context.PRINT_SERVICE);
            PrintAttributes.Builder builder = new PrintAttributes.Builder();
            String jobName = "Print document";
            // Prints the page currently loaded in mWebView; the default PrintAttributes leave
            // paper size and margins to the system print dialog.
            printManager.print(jobName, mWebView.createPrintDocumentAdapter("Document"), builder.build());
        });
    }

    /**
     * Narrows the list to permissions not yet granted and asks for all of them in one request;
     * null or empty input, or a list that is fully granted, does nothing. For example, if read
     * storage is already granted, only the other two go to the system dialog.
     */
    private void requestPermissions(Activity activity, List<String> permissions)
    {
        if(permissions == null || permissions.isEmpty())
        {
            return;
        }

        List<String> listPermissionsNeeded = new ArrayList<>();
        for(String p: permissions)
        {
            if(activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                listPermissionsNeeded.add(p);
        }
        if(!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(activity, listPermissionsNeeded.toArray(new String[0]), 1);
        }
    }

    /**
     * Builds the update dialog with one listener for both buttons. Only the positive button
     * downloads, and it reads downloadApkEndpoint at click time, so the URL the checker stored
     * last is the one used.
     */
    private AlertDialog getAlertDialog()
    {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) ->
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    startDownloadApk(downloadApkEndpoint);

                    break;
                }
            }

            updateAlertDialog.cancel();
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.message)
            .setPositiveButton(R.string.positive, dialogClickListener)
            .setNegativeButton(R.string.negative, dialogClickListener);

        return builder.create();
    }

    /**
     * handle backPress action in webView
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first steps through the WebView history; only when there is no earlier page does
        // the default handling run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
            mWebView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the APK to the public Download folder on a worker thread and opens the installer only
     * if the save succeeded. The name is built from the installed package name and version, so
     * package "a.b" at version "1.2" gives ".../Download/a.b-v1.2.apk", and a repeated download
     * for the same installed version overwrites the same file.
     */
    private void startDownloadApk(String url)
    {
        System.out.println("download: " + url);
        if(url == null || url.isEmpty())
        {
            return;
        }

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() ->
        {
            String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download";
            String fileName = folder + "/" + VersionUtils.getPackageName(this) + "-v" + VersionUtils.getVersionName(this) + ".apk";
            if(!VersionUtils.saveResponseOutput(url, fileName))
                return;

            VersionUtils.installApkFile(this, new File(fileName));
        });
        // shutdown lets the single queued task finish and then releases the thread; it does not
        // cancel the download.
        executor.shutdown();
    }

    /**
     * Fetches the descriptor off the main thread and raises at most one prompt. An app update wins
     * and returns early; otherwise the Chrome update is offered when the installed Chrome major
     * version is below the remote one. The dialog is posted through a main-looper Handler because
     * it must be shown on the UI thread.
     */
    private void startVersionChecker()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        String endpoint = VersionUtils.getCheckEndpoint();
        // The endpoint is null when the device reports no ABI, and in that case no check runs.
        if(endpoint == null || endpoint.isEmpty())
        {
            return;
        }

        executor.execute(() ->
        {
            VersionsModel resultModel = VersionUtils.getResponseJson(endpoint, VersionsModel.class);

            // A missing Chrome package gives an empty version string and therefore major 0, which
            // isLowerChromeVersion treats as no prompt.
            long currentChromeVersion = VersionUtils.parseVersionMajor(VersionUtils.getWebViewVersion(getApplicationContext()));
            if(resultModel == null)
            {
                return;
            }

            // For example, a remote "latest" that differs from the built-in string, together with
            // a non-empty arm32 URL, raises the app prompt; with an empty URL the code falls
            // through to the Chrome check.
            if(!VersionUtils.isSameVersion(resultModel))
            {
                String url = resultModel.getDownloadApkUrl();
                if(url != null && !url.isEmpty())
                {
                    downloadApkEndpoint = url;

                    handler.post(() -> updateAlertDialog.show());

                    return;
                }
            }

            // A descriptor with no chromeVersion block passes null here, which returns false.
            if(VersionUtils.isLowerChromeVersion(currentChromeVersion, resultModel.chromeVersion))
            {
                String url = resultModel.chromeVersion.url;
                if(url == null || url.isEmpty())
                {
                    return;
                }

                downloadApkEndpoint = url;

                handler.post(() -> updateAlertDialog.show());
            }
        });
        executor.shutdown();
    }
}
