/*
 * Singleton variant of the standalone device that replaces the enrollment-image export and the
 * firmware and serial queries, using the connection, endpoint and vendor commands from
 * JXAndroidStandaloneDevice. exportEnrollImg fills a JXImage packet by packet. For each packet a
 * 5-byte control reply gives a status and a length, then bulk reads bring that many bytes into the
 * image.
 */
package com.lorbelor.device.android;

import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;

public class JXAndroid960StandaloneDevice extends JXAndroidStandaloneDevice {
    private final String TAG = JXAndroid960StandaloneDevice.class.getSimpleName();
    private static JXAndroid960StandaloneDevice sPalmDevice;

    private JXAndroid960StandaloneDevice() {
        super();
    }

    public static JXPalmDevice getInstance() {
        synchronized (JXAndroid960StandaloneDevice.class) {
            if (sPalmDevice == null) sPalmDevice = new JXAndroid960StandaloneDevice();
        }
        return sPalmDevice;
    }

    @Override
    public synchronized ExportImageResult exportEnrollImg() {
        ExportImageResult result = new ExportImageResult(-1, null);
        JXImage rawImage = new JXImage(imgWidth, imgHeight, 1);
        byte[] imgData = rawImage.getData();
        byte[] buf = new byte[5];
        int pktSize = 0xF000;
        // This is a ceiling division. A 480000-byte image needs 7 full 0xF000 packets (430080
        // bytes) plus one more, so 8.
        final int totalPkt = imgData.length / pktSize + (imgData.length % pktSize != 0 ? 1 : 0);
        byte[] pktData = new byte[pktSize];
        for (int i = 0; i < totalPkt; i++) {
            // wValue carries the packet size and wIndex the packet index. Any reply other than 5
            // bytes ends the export with the raw transfer result as the code.
            result.code = mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_EXPORT_ENROLL_IMG, pktSize, i, buf, 5, 2000);
            if (result.code != 5) return result;
            if (buf[0] == 0) {
                result.code = -1;
                Log.e(TAG, "PV_ERR_EXPORT_DATA");
                return result;
            }
            // Byte 0 of zero marks an export error. Bytes 1..4 hold the packet length,
            // little-endian, which must fit in 0xF000.
            int len = (buf[1] & 0xFF) | ((buf[2] & 0xFF) << 8) | ((buf[3] & 0xFF) << 16) | ((buf[4] & 0xFF) << 24);
            if (pktData.length < len) {
                Log.e(TAG, "PV_ERR_PARAM");
                result.code = -1;
                return result;
            }
            // Each packet lands at index x 0xF000. A short read is followed by more reads until
            // the packet's len bytes are in, as where the host caps one transfer at 16 KiB.
            int curIdx = i * pktSize;
            do {
                int ret = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, pktData, len, 8000);
                if (ret <= 0) {
                    Log.e(TAG, "PV_ERR_USB_BROKEN_PKT");
                    result.code = -1;
                    return result;
                }
                System.arraycopy(pktData, 0, imgData, curIdx, ret);
                curIdx += ret;
                len -= ret;
            } while (len > 0);
        }
        // The image is attached only after every packet has arrived.
        result.code = 0;
        result.image = rawImage;
        return result;
    }

    @Override
    public synchronized String getDeviceFWVersion() {
        // Uses the vendor firmware command from the parent class with wValue 1.
        byte[] fwBuf = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0xc0, PVD_VCMD_GET_FW_VERSION, 1, 0,
            fwBuf, fwBuf.length, 2000);
        if (ret > 0) return byteArrayToString(fwBuf);
        return "";
    }
    @Override
    public synchronized String getDeviceSerialNumber() {
        byte[] serialBuf = new byte[64];
        int ret = mUsbDeviceConnection.controlTransfer(0xc0, PVD_VCMD_GET_DEV_SERIAL, 0, 0,
            serialBuf, serialBuf.length, 2000);
        if (ret > 0) return byteArrayToString(serialBuf);
        return "";
    }
}
