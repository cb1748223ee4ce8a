package com.lorbelor.device.android;

import com.lorbelor.palm.JXImage;

/**
 * Result of exporting the enrolment image: code 0 with the image, or a failure code.
 */
public class ExportImageResult {
    public int code;
    public JXImage image;

    public ExportImageResult(int code, JXImage image) {
        this.code = code;
        this.image = image;
    }

    public JXImage getImage() {
        return image;
    }
}
