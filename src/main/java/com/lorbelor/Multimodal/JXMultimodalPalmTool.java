/*
 * Lazily creates one shared JXMultimodalPalmApi under the class lock, so every caller shares its
 * device, SDK state and listeners.
 */
package com.lorbelor.Multimodal;

public class JXMultimodalPalmTool {

    private static JXMultimodalPalmApi sPalmApi;

    public static JXMultimodalPalmApi getPalmInstance() {
        synchronized (JXMultimodalPalmTool.class) {
            if (sPalmApi == null)
                sPalmApi = new JXMultimodalPalmApi();
        }
        return sPalmApi;
    }
}
