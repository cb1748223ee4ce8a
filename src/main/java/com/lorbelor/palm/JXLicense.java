/*
 * Loads the native palm library and wraps its license calls. The auth file sits under the app's
 * files directory at jx_auth/AuthFile. init passes its content to the native setAuthFile, or an
 * empty string if the file is missing, while the Context overload writes new content first and
 * then passes it. getICAuthenCode splits one native 1024-byte buffer into two 112-byte arrays.
 */
package com.lorbelor.palm;

import android.content.Context;
import android.util.Log;

import com.lorbelor.device.android.JXAndroid915OTGDevice;
import com.lorbelor.device.android.JXAndroid960OTGDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class JXLicense {
    static {
        // Runs on first use of the class, so the library is loaded before any native method is
        // called.
        NativePalmLoader.load();
    }

    /**
     * Both device overloads forward to one native entry that takes Object.
     */
    public static int authenByDevice(JXAndroid915OTGDevice device) {
        return authByDevice(device);
    }

    public static int authenByDevice(JXAndroid960OTGDevice device) {
        return authByDevice(device);
    }

    private static native int authByDevice(Object device);

    public static native String getFingerPrint();

    public static native String getVersion();

    public static native String getFingerPrintV2(Context context);

    private static native int setAuthFile(String content);

    private static native int getICAuthenCode(byte[] codes);

    public static native int setICAuthenLicense(String code, String license);

    /**
     * Creates missing directories but not the file itself; mkdir results are not checked.
     */
    public static String getAuthPath(Context ctx) {
        String rootPath = ctx.getFilesDir().getAbsolutePath();
        File file1 = new File(rootPath);
        if (!file1.exists()) {
            file1.mkdir();
        }
        String filesPath = rootPath + "/jx_auth";
        File file = new File(filesPath);
        if (!file.exists()) {
            file.mkdir();
        }
        Log.e("authFilePath", "authFilePath " + file.getAbsolutePath());
        return file.getAbsolutePath() + "/AuthFile";
    }

    /**
     * Returns an empty string if the file is missing or on any exception. It sizes the buffer with
     * available(), reads once and decodes with the default charset.
     */
    public static String readFile(String filePath) {
        String res = "";
        File authFile = new File(filePath);
        if (!authFile.exists()) {
            return res;
        }
        try {
            FileInputStream fin = new FileInputStream(filePath);
            int length = fin.available();
            byte[] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer);
            fin.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Overwrites any existing file; failures are only logged.
     */
    public static void writeFile(String filePath, String fileContent) {
        try {
            FileOutputStream outStream = new FileOutputStream(filePath);
            byte[] bytes = fileContent.getBytes();
            outStream.write(bytes);
            outStream.close();
        } catch (Exception e) {
            Log.e("JXLicense", "write exception " + e);
        }
    }

    public static int init(Context context) {
        String authFilePath = JXLicense.getAuthPath(context);
        String authRefData = JXLicense.readFile(authFilePath);

        return setAuthFile(authRefData);
    }

    /**
     * The file is written before the native call, so it remains even if the native side rejects
     * the content.
     */
    public static int setAuthFile(Context context, String fileContent) {
        String authFilePath = JXLicense.getAuthPath(context);
        JXLicense.writeFile(authFilePath, fileContent);
        return setAuthFile(fileContent);
    }

    /**
     * Each caller array needs at least 112 bytes or arraycopy throws; bytes 0-111 go to
     * authenCodes, 112-223 to identityCodes, and the rest are not copied.
     */
    public static int getICAuthenCode(byte[] authenCodes, byte[] identityCodes) {
        int result = 0;
        byte[] buffer = new byte[1024];
        result = getICAuthenCode(buffer);
        System.arraycopy(buffer, 0, authenCodes, 0, 112);
        System.arraycopy(buffer, 112, identityCodes, 0, 112);

        return result;
    }


}
