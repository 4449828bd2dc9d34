/*
 * Static helpers for the update flow: blocking HTTP GET into a string or a file, Gson parsing,
 * comparing the local build with the remote descriptor, reading installed package versions, and
 * launching the package installer. The network helpers report failure only by returning null or
 * false after printing the stack trace, so callers check just the return value. Every network call
 * blocks, so callers run them on worker threads.
 */
package bet.adv.online_primabet_gm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public final class VersionUtils
{
    /**
     * Joins the body's lines with no separator, so "a\nb" becomes "ab", which is harmless for JSON
     * because newlines there are only whitespace. Returns null for an empty endpoint or any
     * connect or read error; HttpURLConnection throws for 4xx and 5xx status codes, so an error
     * body also gives null. The finally block disconnects on every path.
     */
    public static String getResponseString(String endpoint)
    {
        if(endpoint == null || endpoint.isEmpty())
        {
            return null;
        }

        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    response.append(line);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                return null;
            }

            return response.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        return null;
    }

    /**
     * Returns true only when the whole body was copied to filename. Returns false for an empty
     * argument or any exception, and the finally block closes the file and disconnects on every
     * path.
     */
    public static boolean saveResponseOutput(String endpoint, String filename)
    {
        System.out.println("endpoint: " + endpoint);
        System.out.println("filename: " + filename);

        if(endpoint == null || endpoint.isEmpty())
        {
            return false;
        }

        if(filename == null || filename.isEmpty())
        {
            return false;
        }

        HttpURLConnection connection = null;
        FileOutputStream fileOutputStream = null;

        try
        {
            URL url = new URL(endpoint);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            fileOutputStream = new FileOutputStream(filename);

            try (BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream()))
            {
                // Reads up to 65536 bytes at a time; read returns -1 only at end of stream and may
                // return fewer bytes, so only count bytes are written.
                byte[] data = new byte[64*1024];
                int count;
                while ((count = inputStream.read(data)) != -1)
                {
                    fileOutputStream.write(data, 0, count);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();

                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            return false;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }

            if (fileOutputStream != null)
            {
                try
                {
                    fileOutputStream.close();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null for a missing or empty body, or when Gson rejects it; JsonSyntaxException
     * extends JsonParseException, so malformed JSON is caught. Fields absent from the JSON stay
     * null.
     */
    public static <T> T getResponseJson(String endpoint, Class<T> clazz)
    {
        String response = VersionUtils.getResponseString(endpoint);
        if(response == null || response.isEmpty())
        {
            return null;
        }

        Gson gson = new Gson();
        T model = null;
        try
        {
            model = gson.fromJson(response, clazz);
        }
        catch(JsonParseException ex)
        {
            ex.printStackTrace();
        }

        return model;
    }

    /**
     * The ABI only gates the check and is not part of the URL; the system property update.endpoint
     * overrides the built-in default.
     */
    public static String getCheckEndpoint()
    {
        String abi = getAbi();

        if(abi == null || abi.isEmpty())
        {
            return null;
        }

        //-Dupdate.endpoint=... направляет проверку на другой сервер
        return System.getProperty("update.endpoint", "https://updates.example/app-online/app_release.json");
    }

    /**
     * Returns the first entry of SUPPORTED_ABIS, which is the device's preferred ABI, or null when
     * the list is empty.
     */
    private static String getAbi()
    {
        String[] abi = Build.SUPPORTED_ABIS;
        if(abi == null || abi.length == 0)
        {
            return null;
        }

        System.out.println("abi: " + Arrays.asList(abi));

        return abi[0];
    }

    /**
     * Returns true only on an exact match with the built-in build string; a null model or a null
     * remote "latest" counts as different, because equals(null) returns false.
     */
    public static boolean isSameVersion(VersionsModel model)
    {
        if(model == null)
        {
            return false;
        }
        try {
            System.out.println("local: " + "20240503.7c12388");
            System.out.println("remote: " + model.latest);

            return "20240503.7c12388".equals(model.latest);
        }catch( Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * A current major of 0 means Chrome is missing or its version is unparsable, and it never
     * triggers a prompt. For example, current 120 against remote "121.0" gives true, and an
     * unparsable remote version becomes 0 and gives false.
     */
    public static boolean isLowerChromeVersion(long currentMajor, VersionsModel.ChromeVersionsModel chromeVersionsModel)
    {
        if(currentMajor == 0)
        {
            return false;
        }

        if(chromeVersionsModel == null)
        {
            return false;
        }

        long remoteMajor = VersionUtils.parseVersionMajor(chromeVersionsModel.latest);

        return currentMajor < remoteMajor;
    }

    public static void installApkFile(Context context, File file)
    {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            String authority = context.getPackageName() + ".fileprovider";

            uri = FileProvider.getUriForFile(context, authority, file);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        else
        {
            uri = Uri.fromFile(file);
        }

        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Returns quietly when no activity can handle the intent, instead of letting startActivity
        // throw ActivityNotFoundException.
        List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(installIntent, 0);
        if(resInfoList.isEmpty())
        {
            return;
        }

        context.startActivity(installIntent);
    }

    /**
     * Returns an empty string when the package info cannot be read.
     */
    public static String getVersionName(Context context)
    {
        String version = "";

        PackageInfo packInfo = getPackInfo(context);
        if(packInfo != null)
        {
            version = packInfo.versionName;
        }

        return version;
    }

    public static String getPackageName(Context context)
    {
        String name = "";

        PackageInfo packInfo = getPackInfo(context);
        if(packInfo != null)
        {
            name = packInfo.packageName;
        }

        return name;
    }

    /**
     * Returns null if the package manager cannot find this app's own package.
     */
    public static PackageInfo getPackInfo(Context context)
    {
        PackageManager manager = context.getPackageManager();
        PackageInfo packInfo = null;
        try
        {
            packInfo = manager.getPackageInfo(context.getPackageName(), 0);
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return packInfo;
    }

    /**
     * Takes the digits before the first dot, so "120.0.6099" gives 120 and "7" gives 7; null,
     * empty or non-numeric input gives 0.
     */
    public static long parseVersionMajor(String version)
    {
        if(version == null || version.isEmpty())
        {
            return 0;
        }

        long major = 0;
        try
        {
            String[] versions = version.split("\\.");
            major = Long.parseLong(versions[0]);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return major;
    }

    /**
     * Returns an empty string when the package is not installed.
     */
    public static String getPackageVersion(String packageName, Context context)
    {
        String version = "";
        try
        {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return version;
    }

    /**
     * Reads the version of the Chrome app package, not whichever package provides the WebView.
     */
    public static String getWebViewVersion(Context context)
    {
        return getPackageVersion("com.android.chrome", context);
    }
}
