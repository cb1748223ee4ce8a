/*
 * Lazily creates one shared JXPalmApi on the first call and returns it to every caller.
 */
package com.lorbelor.Standalone;

public class JXPalmStandaloneTool {

    private static JXPalmApi sPalmApi;

    public static JXPalmApi getPalmInstance() {
        // The class lock stops two concurrent first calls from each creating an instance.
        synchronized (JXPalmStandaloneTool.class) {
            if (sPalmApi == null)
                sPalmApi = new JXPalmApi();
        }
        return sPalmApi;
    }
}
