/*
 * Manages the native SDK's lifecycle through a lazily created singleton. initialize calls jxCreate
 * once with the asset manager and four model names and remembers success. unInitialize destroys
 * the SDK and clears the flag so a later initialize creates it again. Every step holds the class
 * lock, the same lock getInstance uses.
 */
package com.lorbelor.palm;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

public class JXPalmBaseApi {
    private final String TAG = JXPalmBaseApi.class.getSimpleName();
    private final String VERSION_NAME = "1.0.0";
    private static JXPalmBaseApi sPalmBaseApi;

    private boolean mInitialize;

    private JXPalmBaseApi(){
        mInitialize = false;
    }

    public static JXPalmBaseApi getInstance(){
        synchronized (JXPalmBaseApi.class) {
            if (sPalmBaseApi == null) {
                sPalmBaseApi = new JXPalmBaseApi();
            }
            return sPalmBaseApi;
        }
    }

    public String getVersionName(){
        return VERSION_NAME;
    }

    public int initialize(Context context,
                          String detectModelName,
                          String filterModelName,
                          String livenessModelName,
                          String landmarkModelName){
        int result;
        synchronized (JXPalmBaseApi.class) {
            // After a success, later calls return 0 and ignore the model names they pass.
            if (mInitialize) {
                Log.i(TAG, "has initialize");
                return 0;
            }

            AssetManager am = context.getAssets();
            result = JXPalmSDK.jxCreate(am, detectModelName, filterModelName, livenessModelName, landmarkModelName);
            // On failure the flag stays false, so the next call tries again.
            if (result == 0) {
                mInitialize = true;
                Log.i(TAG, "initialize success");
            }else{
                Log.e(TAG, "initialize fail");
            }
            return result;
        }
    }

    public void unInitialize(){
        synchronized (JXPalmBaseApi.class) {
            // Called whether or not initialization succeeded.
            JXPalmSDK.jxDestroy();
            mInitialize = false;
            Log.e("unInitialize", "unInitialize");
        }
    }
}
