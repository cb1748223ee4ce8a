/*
 * Loads the JNI_Domo native library when the class is first used and exposes its init, destroy and
 * authentication calls. authenByICDevice wraps the private native call, accepting only a
 * 32-character result and splitting it into two 16-character strings.
 */
package com.example.palmaardemo;

public class authen {
    static {
        System.loadLibrary("JNI_Domo");
    }
    //定义native方法
    public static native int init(int debug_log,int language_type,int panel_type,String debug_log_path);
    public static native int destroy();
    private static native String authenByIC(byte[] apik, byte[] b);
    public static String[] authenByICDevice(byte[] apik, byte[] b){
        String data = authenByIC(apik,b);
        // Any length other than 32 gives null; for a 32-character result, info[0] holds characters
        // 0–15 and info[1] holds characters 16–31.
        if(data.length()!=32)
        {
            return null;
        }
        String[] info = new String[2];
        info[0] = data.substring(0, 16);
        info[1] = data.substring(16, 32);
        return info;
    }
}
