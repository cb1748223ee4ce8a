package com.lorbelor.device.android;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Compatibility helpers for RGB LED control
 */
public final class JXRgbLedCompat {

    private static final int USB_REQUEST_TYPE_VENDOR_OUT = UsbConstants.USB_TYPE_VENDOR
            | UsbConstants.USB_DIR_OUT;
    private static final int USB_TIMEOUT_MS = 2000;
    private static final int DEVICE_NOT_OPEN = -1;

    private JXRgbLedCompat() {}

    /**
     * Set RGB LED color by raw USB register values.
     *
     * @param device standalone device wrapper
     * @param red    red intensity (0-255)
     * @param green  green intensity (0-255)
     * @param blue   blue intensity (0-255)
     * @return vendor control transfer return value
     */
    public static int setLED(JXAndroidStandaloneDevice device, int red, int green, int blue) {
        validateColor(red, "red");
        validateColor(green, "green");
        validateColor(blue, "blue");

        if (device == null) {
            return DEVICE_NOT_OPEN;
        }
        UsbDeviceConnection connection = device.mUsbDeviceConnection;
        if (connection == null) {
            return DEVICE_NOT_OPEN;
        }

        int wValue = red | (green << 8);
        int wIndex = blue;
        return connection.controlTransfer(
                USB_REQUEST_TYPE_VENDOR_OUT,
                JXAndroidStandaloneDevice.PVD_VCMD_SET_RGB_LED,
                wValue,
                wIndex,
                null,
                0,
                USB_TIMEOUT_MS
        );
    }

    private static void validateColor(int value, String channel) {
        if (value < 0 || value > 255) {
            throw new IllegalArgumentException(channel + " must be between 0 and 255");
        }
    }
}
