/*
 * Converts between resource names and android.resource URIs for this app's package.
 */
package com.example.palmaardemo.audio;

import android.net.Uri;
import android.text.TextUtils;

import com.example.palmaardemo.app.App;

public class UriUtils {

    private UriUtils() {
    }

    /**
     * 将res路径的资源转换为Uri.
     *
     * @return 音频资源Uri。
     */
    public static Uri res2Uri(String pPath) {
        return Uri.parse(
                "android.resource://" + App.Companion.getInstance().getPackageName() + '/' + pPath);
    }

    /**
     * Uri解析成资源ID.
     *
     * @param uri
     * @return -1资源不存在；resId资源ID.
     */
    public static int uri2ResId(Uri uri) {
        if (uri == null) {
            return -1;
        }
        String path = uri.getPath();
        if (!TextUtils.isEmpty(path)) {
            // Every slash is removed and the rest is parsed as an integer, so a path of "/123"
            // gives 123. A path that is not a number is logged and yields -1, the same value
            // returned for a null URI or an empty path.
            String str = path.replace("/", "");
            int resId = -1;
            try {
                resId = Integer.parseInt(str);
            } catch (NumberFormatException pE) {
                pE.printStackTrace();
            }
            return resId;
        }
        return -1;
    }
}
