package com.lorbelor.Multimodal;

public class JXMultimodalPalmTool {

    private static JXMultimodalPalmApi sPalmPairApi;

    /**
     * Creates one shared instance on first call, guarded by the class lock.
     */
    public static JXMultimodalPalmApi getPalmInstance() {
        synchronized (JXMultimodalPalmTool.class) {
            if (sPalmPairApi == null)
                sPalmPairApi = new JXMultimodalPalmApi();
        }
        return sPalmPairApi;
    }
}
