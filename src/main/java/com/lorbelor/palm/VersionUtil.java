/*
 * Reads one numeric part of a dotted version string. Each getter needs at least three parts and
 * returns -1 when there are fewer or when the part is not an integer.
 */
package com.lorbelor.palm;

public class VersionUtil {

    /*
     *获取 主版本号
     * */
    public static int getMajor(String version) {
        // Split takes a regex, so the dot is escaped. For "2.10.3" this gives 2, 10 and 3, while
        // "2.10" yields -1. A null version throws here, outside the try.
        String[] versions = version.split("\\.");
        if (versions.length < 3) return -1;

        try {
            return Integer.parseInt(versions[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getMinor(String version) {
        String[] versions = version.split("\\.");
        if (versions.length < 3) return -1;

        try {
            return Integer.parseInt(versions[1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static int getPatch(String version) {
        String[] versions = version.split("\\.");
        if (versions.length < 3) return -1;

        try {
            return Integer.parseInt(versions[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
}
