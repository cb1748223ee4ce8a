package com.example.palmaardemo;

import android.app.AlertDialog;
import android.view.WindowManager;

public class DialogUtils {

    /**
     * Sizes the window of a shown dialog, in pixels. A height of 0 leaves the height to the
     * content.
     */
    public static void setDialogWidth(AlertDialog dialog, int width, int height) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width = width;
        params.height = height > 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);
    }
}
