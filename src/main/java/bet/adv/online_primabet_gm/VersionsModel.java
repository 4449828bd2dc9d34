/*
 * Gson model of the update descriptor: the remote build id, download URLs keyed by ABI names, and
 * a Chrome version block.
 */
package bet.adv.online_primabet_gm;

import com.google.gson.annotations.SerializedName;

public class VersionsModel
{
  public String latest;
  @SerializedName(VersionsModel.ARM_32)
  public UrlModel arm32;
  @SerializedName(VersionsModel.ARM_64)
  public UrlModel arm64;
  public ChromeVersionsModel chromeVersion;

  /**
   * Always returns the 32-bit ARM URL, whatever the device ABI.
   */
  public String getDownloadApkUrl()
  {
    return arm32.url;
  }

  public static class UrlModel
  {
    public String url;
  }

  public static class ChromeVersionsModel
  {
    public String latest;
    public String url;
  }

  static final String ARM_32 = "armeabi-v7a";
  static final String ARM_64 = "arm64-v8a";
}
