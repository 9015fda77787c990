/*
 * Builds and opens URLs. The base API URL comes from the native Utility library, which is loaded
 * during class initialization. The YouTube helpers build request and thumbnail URLs around a video
 * id.
 */
package es.fenralio.schoolmates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import es.fenralio.R;

public class URLUtils {
    private static final String nativeApiBaseUrl;

    static {
        System.loadLibrary("Utility");
        nativeApiBaseUrl = getAPI();
    }

    /**
     * Provided by the native "Utility" library.
     * */
    public static native String getAPI();

    /**
     * This must stay below the static block, because that block assigns nativeApiBaseUrl first.
     */
    public final static String apiBaseUrl = nativeApiBaseUrl;

    /**
     * videoId is inserted as given, so it must already be URL-safe.
     */
    public static String buildVideoApiUrl(String videoId) {
        return "https://www.googleapis.com/youtube/v3/videos?id=" + videoId +
                "&key=YOUR_API_KEY" +
                "&fields=items(snippet(title))&part=snippet";
    }

    public static String buildThumbnailUrl(String videoId) {
        return "http://img.youtube.com/vi/" + videoId + "/default.jpg";
    }

    public static String withHttpScheme(String url) {
        Uri uri = Uri.parse(url);
        if(uri.getScheme() == null) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * A null context returns silently, and a null link shows a toast. When no app can open the
     * link, a toast is shown instead of an exception being thrown.
     */
    public static void openLink(Context context, String link) {
        if (context == null) {
            return;
        }
        if (link == null) {
            AppUtils.showToast(context, R.string.error_invalid_link);
            return;
        }
        try {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            context.startActivity(myIntent);
        } catch (ActivityNotFoundException ex) {
            AppUtils.showToast(context, R.string.error_no_web_browser);
        }
    }
}
