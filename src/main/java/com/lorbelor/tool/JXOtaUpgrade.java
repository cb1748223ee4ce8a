/*
 * Runs a firmware upgrade on a background thread. It checks that the device is open and supports
 * OTA, then starts a session with the image size. It sends the image in 64-byte chunks tagged with
 * their offsets, and finishes with a CRC32 of the whole image. It then polls the burn state once a
 * second until success, failure, an error or a 15-minute timeout. The caller gets progress and
 * results only through the Callback, which runs on the worker thread.
 */
package com.lorbelor.tool;

import android.os.SystemClock;

import com.lorbelor.device.JXPalmDevice;

import java.util.zip.CRC32;

/**
 * OTA 辅助工具：负责把升级包按 64 字节分片发送到模块，并轮询烧写状态直到结束。
 */
public class JXOtaUpgrade {
    public enum Status {
        STARTED,        // 已开始
        SENDING,        // 正在发送分包
        FINISH_SENT,    // 已发送完成
        BURNING,        // 烧写中
        SUCCEEDED,      // 烧写成功（6 或 0）
        FAILED          // 烧写失败（7）
    }

    public interface Callback {
        void onStatus(Status status, int progress /*0-100*/, String message);
        void onError(int code, String message);
    }

    /**
     * Returns at once, and every callback runs on the new thread.
     */
    public static void upgrade(final JXPalmDevice device, final byte[] bin, final Callback cb) {
        final Thread task = new Thread(() -> runUpgrade(device, bin, cb), "JXOtaUpgrade");
        task.start();
    }

    private static void runUpgrade(JXPalmDevice device, byte[] bin, Callback cb) {
        // If any argument is null, the upgrade ends without any callback.
        if (device == null || bin == null || cb == null) {
            return;
        }
        if (!device.isOpen() || !device.isOtaSupported()) {
            cb.onError(-1, "device not ready");
            return;
        }

        cb.onStatus(Status.STARTED, 0, device.getDeviceFWVersion());

        int packetLen = 64;
        int total = bin.length;
        int crc32 = calcCrc32(bin);
        byte[] resp = new byte[64];

        // 1) 启动 OTA
        int ret = device.otaStart(total, resp);
        if (ret != 0) {
            cb.onError(ret, parseReplyMessage(resp));
            return;
        }
        // A zero return code is not enough: the first reply byte must also be 1.
        int stat = resp[0] & 0xFF;
        if (stat != 1) {
            cb.onError(-2, parseReplyMessage(resp));
            return;
        }
        SystemClock.sleep(400);

        // 2) 分包发送
        int offset = 0;
        while (offset < total) {
            // The last chunk may be shorter. A 130-byte image goes out as 64, 64 and 2 bytes at
            // offsets 0, 64 and 128.
            int len = Math.min(packetLen, total - offset);
            byte[] chunk = new byte[len];
            System.arraycopy(bin, offset, chunk, 0, len);
            ret = device.otaSendPacket(offset, chunk, len);
            if (ret != 0) {
                cb.onError(ret, "send packet failed");
                return;
            }
            offset += len;
            // Long arithmetic keeps offset*100 from overflowing on large images. At offset 128 of
            // 130 the progress is 98.
            int progress = (int) ((offset * 100L) / total);
            cb.onStatus(Status.SENDING, progress, null);
        }

        // 3) 完成发送
        ret = device.otaFinish(crc32, resp);
        if (ret != 0) {
            cb.onError(ret, parseReplyMessage(resp));
            return;
        }
        stat = resp[0] & 0xFF;
        if (stat != 1) {
            cb.onError(-3, parseReplyMessage(resp));
            return;
        }
        cb.onStatus(Status.FINISH_SENT, 100, null);

        // 烧写超时计时
        final long startMs = SystemClock.elapsedRealtime();
        // 15 minutes is 900000 ms, counted from when the finish is acknowledged.
        final long TIMEOUT_MS = 15 * 60 * 1000L;

        // 4) 轮询烧写状态
        while (true) {
            byte[] burnBuf = new byte[64];
            ret = device.otaGetBurnState(burnBuf);
            if (ret != 0) {
                cb.onError(ret, "get burn state failed");
                return;
            }
            int st = burnBuf[0] & 0xFF;
            int isWrite = burnBuf[1] & 0xFF;
            int percent = burnBuf[2] & 0xFF;
            String msg = parseReplyMessage(burnBuf);

            // On success the reported percent is ignored and 100 is sent instead.
            if (st == 6 || st == 0) { // 烧写成功
                cb.onStatus(Status.SUCCEEDED, 100, msg);
                break;
            } else if (st == 7) { // 烧写失败
                cb.onStatus(Status.FAILED, percent, msg);
                break;
            } else { // 烧写中
                cb.onStatus(Status.BURNING, percent, msg);
            }

            // 超时保护
            if (SystemClock.elapsedRealtime() - startMs > TIMEOUT_MS) {
                cb.onError(-4, "burn timeout");
                break;
            }
            SystemClock.sleep(1000);
        }

    }

    private static int calcCrc32(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data, 0, data.length);
        long value = crc32.getValue();
        // Keeps the same 32 bits; CRC values above 0x7FFFFFFF become negative ints.
        return (int) (value & 0xFFFFFFFFL);
    }

    private static String parseReplyMessage(byte[] resp64) {
        if (resp64 == null || resp64.length < 4) return "";
        byte[] msg = new byte[33];
        // The message text starts at byte 3 and is at most 32 bytes long. The spare slot of the
        // 33-byte buffer holds the terminating zero.
        int msgLen = Math.min(32, resp64.length - 3);
        System.arraycopy(resp64, 3, msg, 0, msgLen);
        msg[msgLen] = 0; // 终止
        return JXPalmDevice.byteArrayToString(msg);
    }
}
