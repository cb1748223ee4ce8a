/*
 * Reads an enrollment image from the palm device in numbered packets, using the USB connection and
 * input endpoint inherited from JXAndroidStandaloneDevice. A lazily created singleton is the only
 * instance.
 */
package com.lorbelor.device.android;

import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;

/**
 * Android 设备驱动 (751).
 */
public class JXAndroid751StandaloneDevice extends JXAndroidStandaloneDevice {
    private final String TAG = JXAndroid751StandaloneDevice.class.getSimpleName();

    private static JXAndroid751StandaloneDevice sPalmDevice;

    private JXAndroid751StandaloneDevice() {
    }

    public static JXPalmDevice getInstance() {
        synchronized (JXAndroid751StandaloneDevice.class) {
            if (sPalmDevice == null) {
                sPalmDevice = new JXAndroid751StandaloneDevice();
            }
        }
        return sPalmDevice;
    }

    /**
     * 分包导出注册图像.
     *
     * @return 图像信息
     */
    @Override
    public synchronized ExportImageResult exportEnrollImg() {
        final int W = 600;
        final int H = 800;
        final int EXP_PKT_SIZE = 60 * 1024;

        ExportImageResult result = new ExportImageResult(-1, null);
        JXImage image = new JXImage(W, H, 1);

        int ret;
        byte[] buf = image.getData();
        byte[] valBuf = new byte[5];

        // Ceiling division: for a 480000-byte buffer, 480000 / 61440 gives 7 full packets with
        // 49920 bytes left over, so 8 packets are requested.
        int iPktCount = buf.length / EXP_PKT_SIZE + ((buf.length % EXP_PKT_SIZE != 0) ? 1 : 0);
        int reqLen;
        int curIdx;
        byte[] buffPkt = new byte[EXP_PKT_SIZE];
        for (int i = 0; i < iPktCount; i++) {
            // Vendor IN request that asks for packet i with a 61440-byte maximum; the 5-byte reply
            // is a ready flag followed by that packet's byte count.
            ret = mUsbDeviceConnection.controlTransfer(0xC0, PVD_VCMD_EXPORT_ENROLL_IMG, EXP_PKT_SIZE, i, valBuf, 5, 2000);
            if (ret != 5) {
                // A short reply returns its byte count, or a negative failure code, as the result
                // code.
                result.code = ret;
                return result;
            }
            if (valBuf[0] == 0) {
                result.code = -1;
                Log.e(TAG, "PV_ERR_EXPORT_DATA");
                return result;
            }

            // Bytes 1 to 4 hold the packet length, least significant byte first, so 00 F0 00 00
            // gives 61440. A length larger than the packet buffer is refused.
            ret = (valBuf[1] & 0xFF) | (valBuf[2] & 0xFF) << 8 | (valBuf[3] & 0xFF) << 16 | ((valBuf[4] & 0xFF) << 24);
            if (buffPkt.length < ret) {
                Log.e(TAG, "PV_ERR_PARAM");
                result.code = -1;
                return result;
            }

            reqLen = ret;
            curIdx = i * EXP_PKT_SIZE;
            // Packet i goes to offset i*61440. A short read is followed by more reads until all
            // reqLen bytes are in, as where the host caps one transfer at 16 KiB.
            do {
                ret = mUsbDeviceConnection.bulkTransfer(mUsbEpIn, buffPkt, reqLen, 8000);
                // A zero or negative read aborts the whole export, and no partial image is
                // returned.
                if (ret <= 0) {
                    Log.e(TAG, "PV_ERR_USB_BROKEN_PKT");
                    result.code = -1;
                    return result;
                }
                System.arraycopy(buffPkt, 0, buf, curIdx, ret);
                curIdx += ret;
                reqLen -= ret;
            } while (reqLen > 0);
        }

        // The image is returned only after every packet has arrived in full.
        result.code = 0;
        result.image = image;
        return result;
    }
}
