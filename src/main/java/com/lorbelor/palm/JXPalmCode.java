/*
 * Result codes: 0 for success, 1001 for detection failure, 1005 for liveness failure.
 */
package com.lorbelor.palm;

public class JXPalmCode {
    public static int DETECT_FAIL = 1001;
    public static int LIVENESS_FAIL = 1005;
    public static int SUCCESS = 0;
}
