/*
 * Converts palm features between the 560-byte device layout and flat little-endian fp32 vectors.
 * In the device layout a print unit comes first and a vein unit second, each a 24-byte header
 * followed by 256 signed bytes. Device-to-standard checks the header lengths and turns each
 * present unit into a unit-length float vector padded to 512 floats. When both units are present,
 * the two vectors are concatenated vein first. Standard-to-device quantizes the first 256 floats
 * back to int8, writes each header with its checksums, and marks any missing unit with a null
 * header. The public int8, int16 and fp32 helpers use the same little-endian float layout and L2
 * normalization.
 */
package com.lorbelor.common;

import android.util.Log;

import com.lorbelor.palm.JXPalmFeature;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FeatureConvert {
    private static final int PrintStartByteIndex = 0;

    private static final int headSize = 24;
    private static final int deviceFeatureDataSize = 256;
    /**
     * Each unit is a header followed by its data; the print unit starts at 0 and the vein unit at
     * 24 + 256 = 280.
     */
    private static final int deviceFeatureSize = headSize + deviceFeatureDataSize + headSize + deviceFeatureDataSize; // 560

    // Feature header fields.
    private static final byte PV_FEAT_HEAD = (byte) 0xAD;
    /**
     * A unit whose first byte equals this marker is treated as absent; when written, its other
     * header bytes and all of its data are zeroed.
     */
    private static final byte PV_FEAT_HEAD_NULL = (byte) 0xAF;
    private static final byte PV_FEAT_MAJOR_VERSION = (byte) 0x2;
    private static final byte PV_FEAT_MINOR_VERSION = (byte) 0x0;
    /**
     * Written as a little-endian float into header bytes 12 to 15 of every unit this class
     * produces.
     */
    private static final float PV_FEAT_STD = 0.76f;

    /**
     * Returned in JXPalmFeature.code when a device feature fails validation.
     */
    private static final int PV_ERR_INVALID_FEATURE = 111;

    /**
     * The first argument becomes the high byte: u16(0x01, 0x00) = 0x0100.
     */
    private static int u16(int hi, int lo) {
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * Example: u16Swapped(0x00, 0x01) = 0x0100, the same value as u16(0x01, 0x00).
     */
    private static int u16Swapped(int lo, int hi) {
        // Little-endian: the second byte is the high byte.
        return ((hi & 0xFF) << 8) | (lo & 0xFF);
    }

    /**
     * Reads the unit's data length as a 32-bit little-endian value from header bytes 6 to 9 and
     * accepts only 256, which is the bytes 00 01 00 00. Only the header is bounds-checked here;
     * the caller checks the total length.
     */
    private static boolean isUnitLenValid(byte[] feature, int unitHeadIdx) {
        if (feature == null) return false;
        if (unitHeadIdx < 0 || unitHeadIdx + headSize > feature.length) return false;
        int len0 = feature[unitHeadIdx + 6];
        int len1 = feature[unitHeadIdx + 7];
        int len2 = feature[unitHeadIdx + 8];
        int len3 = feature[unitHeadIdx + 9];
        int lenLo = u16Swapped(len0, len1);
        int lenHi = u16Swapped(len2, len3);
        long dataLen = ((long) lenHi << 16) | (lenLo & 0xFFFFL);
        return dataLen == deviceFeatureDataSize;
    }

    /**
     * Needs at least 560 bytes, at least one present unit, and a declared length of 256 in every
     * present unit. Any first byte other than the null marker counts as present, and the checksums
     * are not examined.
     */
    private static boolean isDeviceFeatureValid(byte[] deviceFeature) {
        if (deviceFeature == null || deviceFeature.length < deviceFeatureSize) return false;

        int printUnitHead = 0;
        int veinUnitHead = headSize + deviceFeatureDataSize; // 280

        boolean printExists = deviceFeature[printUnitHead] != PV_FEAT_HEAD_NULL;
        boolean veinExists = deviceFeature[veinUnitHead] != PV_FEAT_HEAD_NULL;
        if (!printExists && !veinExists) return false;

        if (printExists && !isUnitLenValid(deviceFeature, printUnitHead)) return false;
        if (veinExists && !isUnitLenValid(deviceFeature, veinUnitHead)) return false;

        return true;
    }

    /**
     * Scales src by 1/128 and divides by the L2 norm of the result, so dst has unit length and the
     * 1/128 cancels out; src {3, 4} gives {0.6, 0.8}. All-zero input computes 0/0 and yields NaN.
     * Only the first len entries of dst are written.
     */
    private static void normalize(byte[] src, float[] dst, int len) {
        float sum_sqrt = 0;
        for (int i = 0; i < len; i++) {
            sum_sqrt += (src[i] / 128.0f) * (src[i] / 128.0f);
        }
        sum_sqrt = (float) Math.sqrt(sum_sqrt);
        for (int i = 0; i < len; i++) {
            dst[i] = (src[i] / 128.0f) / sum_sqrt;
        }
    }

    /**
     * Four bytes per float in little-endian order, so 512 floats become 2048 bytes.
     */
    private static byte[] floatArrayToByteArray(float[] floats) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(floats.length * 4);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (float f : floats) {
            byteBuffer.putFloat(f);
        }
        return byteBuffer.array();
    }

    /**
     * Plain XOR of len bytes from offset; a zero length gives 0, and {0x01, 0x03} gives 0x02.
     */
    private static byte crc8Xor(byte[] src, int offset, int len) {
        byte crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= src[offset + i];
        }
        return crc;
    }

    /**
     * Header layout: 0 marker, 1 checksum, 2 and 3 version, 4 type, 5 hand type, 6 to 9 length, 12
     * to 15 the std float, 23 the caller's byte, and every other byte zero. featType and handType
     * are cut to their low byte.
     */
    private static void writeFeatureHeader(byte[] out, int headIdx, int featType, int handType, int featLen,
                                          float featStd, byte featAlignedErrorCode) {
        out[headIdx] = PV_FEAT_HEAD;           // start_char
        out[headIdx + 1] = 0;                  // placeholder for checkSum
        out[headIdx + 2] = PV_FEAT_MAJOR_VERSION;
        out[headIdx + 3] = PV_FEAT_MINOR_VERSION;
        out[headIdx + 4] = (byte) featType;
        out[headIdx + 5] = (byte) handType;

        // The length is stored as two little-endian 16-bit halves; 256 gives the bytes 00 01 00
        // 00, which isUnitLenValid reads back as 256.
        int lenLo = featLen & 0xFFFF;
        int lenHi = (featLen >>> 16) & 0xFFFF;
        out[headIdx + 6] = (byte) (lenLo & 0xFF);
        out[headIdx + 7] = (byte) ((lenLo >>> 8) & 0xFF);
        out[headIdx + 8] = (byte) (lenHi & 0xFF);
        out[headIdx + 9] = (byte) ((lenHi >>> 8) & 0xFF);

        out[headIdx + 10] = 0;
        out[headIdx + 11] = 0;

        // wrap shares the out array, so putFloat writes straight into header bytes 12 to 15.
        ByteBuffer bb = ByteBuffer.wrap(out, headIdx + 12, 4).order(ByteOrder.LITTLE_ENDIAN);
        bb.putFloat(featStd);

        for (int i = 0; i < 7; i++) {
            out[headIdx + 16 + i] = 0;
        }
        out[headIdx + 23] = featAlignedErrorCode;

        // checkSum: XOR from feat_ver_major (offset 2) to end_char (offset 23).
        out[headIdx + 1] = crc8Xor(out, headIdx + 2, headSize - 2);
    }

    private static void writeNullFeatureUnit(byte[] out, int headIdx, int dataIdx) {
        out[headIdx] = PV_FEAT_HEAD_NULL;
        for (int i = 1; i < headSize; i++) {
            out[headIdx + i] = 0;
        }
        for (int i = 0; i < deviceFeatureDataSize; i++) {
            out[dataIdx + i] = 0;
        }
    }

    /**
     * Accepts 256 floats (1024 bytes) directly. From 512 floats (2048 bytes) it takes only the
     * first half, which is where deviceFeature2StdVeinFeature puts the data. Any other length
     * throws.
     */
    private static byte[] fp32ToDeviceInt8_256(byte[] stdFpFeature) {
        if (stdFpFeature == null) {
            throw new IllegalArgumentException("Input byte array must not be null.");
        }
        if (stdFpFeature.length == 1024) {
            return fp32ToInt8(stdFpFeature);
        }
        // 2048 bytes (512 floats): only the first 256 dims are used.
        if (stdFpFeature.length == 2048) {
            byte[] oneHalf = new byte[1024];
            System.arraycopy(stdFpFeature, 0, oneHalf, 0, 1024);
            byte[] int8_256 = fp32ToInt8(oneHalf);
            if (int8_256.length != deviceFeatureDataSize) {
                throw new IllegalStateException("Unexpected int8 length: " + int8_256.length);
            }
            return int8_256;
        }
        throw new IllegalArgumentException("Unsupported fp32 feature length: " + stdFpFeature.length);
    }

    /**
     * Returns 1 / L2 norm in double precision; {3, 4} gives 0.2. An all-zero vector gives 0, so
     * its scaled output is all zeros rather than a division by zero.
     */
    private static float calcNormalizeFactor(float[] src) {
        double sumSquare = 0.0;
        for (float v : src) {
            sumSquare += (double) v * (double) v;
        }
        if (sumSquare <= 0.0) return 0.0f;
        return (float) (1.0 / Math.sqrt(sumSquare));
    }

    // Device feat -> standard vein feat (fp32 normalized)
    public static JXPalmFeature deviceFeature2StdVeinFeature(byte[] deviceFeature) {
        // An invalid input comes back with code 111 and no feature bytes. Its hand type is taken
        // from byte 5, the print unit's header, when the array is long enough.
        if (!isDeviceFeatureValid(deviceFeature)) {
            Log.e("feature", "deviceFeature invalid");
            JXPalmFeature jxPalmFeature = new JXPalmFeature();
            jxPalmFeature.code = PV_ERR_INVALID_FEATURE;
            jxPalmFeature.handType = deviceFeature != null && deviceFeature.length > 5 ? deviceFeature[5] : 0;
            return jxPalmFeature;
        }

        JXPalmFeature jxPalmFeature = new JXPalmFeature();
        jxPalmFeature.code = 0;

        int printUnitHead = 0;
        int veinUnitHead = headSize + deviceFeatureDataSize; // 280
        // A unit whose head byte is PV_FEAT_HEAD_NULL is absent.
        boolean printExists = deviceFeature[printUnitHead] != PV_FEAT_HEAD_NULL;
        boolean veinExists = deviceFeature[veinUnitHead] != PV_FEAT_HEAD_NULL;
        // The vein unit's hand-type byte wins when both units are present.
        jxPalmFeature.handType = veinExists ? deviceFeature[veinUnitHead + 5] : deviceFeature[printUnitHead + 5];

        byte[] float_vein_tz = null;
        byte[] float_print_tz = null;

        if (veinExists) {
            byte[] vein_tz_raw = new byte[deviceFeatureDataSize];
            System.arraycopy(deviceFeature, veinUnitHead + headSize, vein_tz_raw, 0, deviceFeatureDataSize);
            // Sized for 512 floats, but normalize fills only the first 256; the rest stay 0.0, so
            // each unit becomes 2048 bytes whose second half is zero.
            float[] float_vein_tz_numpy = new float[512];
            normalize(vein_tz_raw, float_vein_tz_numpy, deviceFeatureDataSize);
            float_vein_tz = floatArrayToByteArray(float_vein_tz_numpy);
        }
        if (printExists) {
            byte[] print_tz_raw = new byte[deviceFeatureDataSize];
            System.arraycopy(deviceFeature, printUnitHead + headSize, print_tz_raw, 0, deviceFeatureDataSize);
            float[] float_print_tz_numpy = new float[512];
            normalize(print_tz_raw, float_print_tz_numpy, deviceFeatureDataSize);
            float_print_tz = floatArrayToByteArray(float_print_tz_numpy);
        }

        // The combined vector puts vein first and print second, which is the reverse of the device
        // layout's unit order.
        if (veinExists && printExists) {
            jxPalmFeature.featureType = JXPalmFeature.TYPE_PRINT_VEIN;
            byte[] veinAndPrint = new byte[4096];
            System.arraycopy(float_vein_tz, 0, veinAndPrint, 0, 512 * 4);
            System.arraycopy(float_print_tz, 0, veinAndPrint, 512 * 4, 512 * 4);
            jxPalmFeature.feature = veinAndPrint;
        } else if (veinExists) {
            jxPalmFeature.featureType = JXPalmFeature.TYPE_VEIN;
            jxPalmFeature.feature = float_vein_tz; // 512 floats (2048 bytes)
        } else {
            jxPalmFeature.featureType = JXPalmFeature.TYPE_PRINT;
            jxPalmFeature.feature = float_print_tz; // 512 floats (2048 bytes)
        }

        return jxPalmFeature;
    }

    // Standard feat (fp32 normalized) -> Device feat (560 bytes, device-compatible).
    // Output is always two units: print(24+256)+vein(24+256)=560 bytes; a missing unit is written as a null unit.
    public static byte[] stdVeinFeature2DeviceFeature(JXPalmFeature jxPalmFeature) {
        // Null inputs throw at once; a feature buffer of the wrong length throws later, inside
        // fp32ToDeviceInt8_256.
        if (jxPalmFeature == null) {
            throw new IllegalArgumentException("stdFeature must not be null.");
        }
        if (jxPalmFeature.feature == null) {
            throw new IllegalArgumentException("stdFeature.feature must not be null.");
        }

        // Initialize output units:
        // Offsets are fixed by the 560-byte buffer layout.
        int printUnitHead = 0;
        int printDataIdx = printUnitHead + headSize;

        // A new Java array starts zeroed; the calls below then set the null markers for both
        // units.
        byte[] out = new byte[deviceFeatureSize]; // 560

        int veinUnitHead = headSize + deviceFeatureDataSize; // 280
        int veinDataIdx = veinUnitHead + headSize;

        // Start from two sentinel units, then overwrite only units that actually exist.
        writeNullFeatureUnit(out, printUnitHead, printDataIdx);
        // vein always occupies the second unit.
        writeNullFeatureUnit(out, veinUnitHead, veinDataIdx);

        // A vein-only input fills the second unit and leaves the print unit as a null unit; the
        // input must be 1024 or 2048 bytes.
        if (jxPalmFeature.featureType == JXPalmFeature.TYPE_VEIN) {
            byte[] vein_tz_int8 = fp32ToDeviceInt8_256(jxPalmFeature.feature);
            System.arraycopy(vein_tz_int8, 0, out, veinDataIdx, deviceFeatureDataSize);
            byte veinCrc = crc8Xor(vein_tz_int8, 0, deviceFeatureDataSize);
            // The unit type marks vein or print; the data XOR goes into header byte 23.
            writeFeatureHeader(out, veinUnitHead, JXPalmFeature.TYPE_VEIN, jxPalmFeature.handType, deviceFeatureDataSize, PV_FEAT_STD, veinCrc);
            return out;
        }

        // A print-only input fills the first unit and leaves the vein unit as a null unit.
        if (jxPalmFeature.featureType == JXPalmFeature.TYPE_PRINT) {
            byte[] print_tz_int8 = fp32ToDeviceInt8_256(jxPalmFeature.feature);
            System.arraycopy(print_tz_int8, 0, out, printDataIdx, deviceFeatureDataSize);
            byte printCrc = crc8Xor(print_tz_int8, 0, deviceFeatureDataSize);
            writeFeatureHeader(out, printUnitHead, JXPalmFeature.TYPE_PRINT, jxPalmFeature.handType, deviceFeatureDataSize, PV_FEAT_STD, printCrc);
            return out;
        }

        // The combined input is split at byte 2048 into a vein half and a print half, and each
        // half is written into its own device unit.
        if (jxPalmFeature.featureType == JXPalmFeature.TYPE_PRINT_VEIN) {
            // Input has vein followed by print, each 512 fp32 = 2048 bytes -> 4096 bytes total.
            if (jxPalmFeature.feature.length != 4096) {
                throw new IllegalArgumentException(
                        "TYPE_PRINT_VEIN feature length must be 4096, but was " + jxPalmFeature.feature.length
                );
            }

            byte[] float_vein_tz_4 = new byte[512 * 4];
            byte[] float_print_tz_4 = new byte[512 * 4];
            System.arraycopy(jxPalmFeature.feature, 0, float_vein_tz_4, 0, 512 * 4);
            System.arraycopy(jxPalmFeature.feature, 512 * 4, float_print_tz_4, 0, 512 * 4);

            // Output header starts with the print feature.
            byte[] print_tz_int8 = fp32ToDeviceInt8_256(float_print_tz_4);
            System.arraycopy(print_tz_int8, 0, out, printDataIdx, deviceFeatureDataSize);
            byte printCrc = crc8Xor(print_tz_int8, 0, deviceFeatureDataSize);
            writeFeatureHeader(out, printUnitHead, JXPalmFeature.TYPE_PRINT, jxPalmFeature.handType, deviceFeatureDataSize, PV_FEAT_STD, printCrc);

            byte[] vein_tz_int8 = fp32ToDeviceInt8_256(float_vein_tz_4);
            System.arraycopy(vein_tz_int8, 0, out, veinDataIdx, deviceFeatureDataSize);
            byte veinCrc = crc8Xor(vein_tz_int8, 0, deviceFeatureDataSize);
            writeFeatureHeader(out, veinUnitHead, JXPalmFeature.TYPE_VEIN, jxPalmFeature.handType, deviceFeatureDataSize, PV_FEAT_STD, veinCrc);
            return out;
        }

        // Any other featureType throws, even when the feature bytes are well formed.
        throw new IllegalArgumentException("Unsupported featureType: " + jxPalmFeature.featureType);
    }
    /**
     * 将16位有符号整数字节数组转换为单精度浮点数字节数组
     * 使用小端序（低位在前）
     *
     * @param int16Bytes 16位有符号整数字节数组（每2个字节表示一个short整数，小端序）
     * @return 转换后的32位浮点数字节数组（每4个字节表示一个float浮点数，小端序）
     * @throws IllegalArgumentException 如果输入字节数组长度不是偶数（必须是2的倍数）
     */
    public static byte[] int16ToFp32(byte[] int16Bytes) {

        // 输入校验
        if (int16Bytes == null || int16Bytes.length % 2 != 0) {
            // A null input also throws, with this same message.
            throw new IllegalArgumentException("Input byte array length must be even (multiple of 2).");
        }

        // 计算输入中的short整数数量
        int numSamples = int16Bytes.length / 2;
        // 创建输出字节数组（每个float占4字节）
        byte[] fp32Bytes = new byte[numSamples * 4];
        int16ToFp32Bytes(numSamples, int16Bytes, fp32Bytes);
        return fp32Bytes;
    }

    /**
     * Each short is divided by 30000 without clamping; 30000 (bytes 0x30 0x75) gives 1.0f, and
     * 32767 gives about 1.0922f.
     */
    private static void int16ToFp32Bytes(int numSamples, byte[] int16Bytes, byte[] fp32Bytes) {
        // 创建ByteBuffer进行字节操作，设置为小端序
        ByteBuffer inputBuffer = ByteBuffer.wrap(int16Bytes).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer outputBuffer = ByteBuffer.wrap(fp32Bytes).order(ByteOrder.LITTLE_ENDIAN);

        // 转换每个样本
        for (int i = 0; i < numSamples; i++) {
            // 从输入缓冲区读取一个16位有符号整数
            short int16Val = inputBuffer.getShort();
            // 将16位整数归一化为浮点数
            float fp32Val = int16Val / 30000.0f;
            // 将浮点数写入输出缓冲区
            outputBuffer.putFloat(fp32Val);
        }
    }

    /**
     * Normalizes the whole array to unit length with no padding, so 256 input bytes give 1024
     * output bytes, unlike deviceFeature2StdVeinFeature, which pads each unit to 2048.
     */
    public static byte[] int8ToFp32(byte[] int8Bytes) {
        if (int8Bytes == null) {
            throw new IllegalArgumentException("Input byte array must not be null.");
        }
        float[] float_tz = new float[int8Bytes.length];
        normalize(int8Bytes, float_tz, int8Bytes.length);
        return floatArrayToByteArray(float_tz);
    }

    /**
     * Reads little-endian floats, scales them to unit length, multiplies by 30000, truncates
     * toward zero and clamps to the short range. For example, {3.0, 4.0} becomes {18000, 24000}.
     */
    public static byte[] fp32ToInt16(byte[] fp32Bytes) {
        if (fp32Bytes == null || fp32Bytes.length % 4 != 0) {
            throw new IllegalArgumentException("Input byte array length must be multiple of 4.");
        }

        int len = fp32Bytes.length / 4;
        float[] fp32 = new float[len];

        // 1. 读取32位浮点数据（小端序）
        ByteBuffer bb = ByteBuffer.wrap(fp32Bytes);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < len; i++) {
            fp32[i] = bb.getFloat();
        }

        /**
         * 按L2范数归一化
         */
        float frac = calcNormalizeFactor(fp32);

        /**
         * 2. 将32位浮点数根据公式计算16位整数向量
         */
        ByteBuffer outBuffer = ByteBuffer.allocate(len * 2);
        outBuffer.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < len; i++) {
            // The (int) cast truncates toward zero, so 0.99999 * 30000 = 29999.7 becomes 29999.
            int val = (int) (fp32[i] * frac * 30000.0f);
            if (val > 32767) {
                val = 32767;
            } else if (val < -32768) {
                val = -32768;
            }
            outBuffer.putShort((short) val);
        }

        return outBuffer.array();
    }

    /**
     * Same pipeline as fp32ToInt16 with a scale of 128 and a clamp of [-128, 127]. {3.0, 4.0}
     * gives 76.8 and 102.4, which truncate to {76, 102}. {1.0, 0.0} gives 128, which clamps to
     * {127, 0}.
     */
    public static byte[] fp32ToInt8(byte[] fp32Bytes) {
        if (fp32Bytes == null || fp32Bytes.length % 4 != 0) {
            throw new IllegalArgumentException("Input byte array length must be multiple of 4.");
        }

        int len = fp32Bytes.length / 4;
        float[] fp32 = new float[len];

        // 1. 读取32位浮点数据（小端序）
        ByteBuffer bb = ByteBuffer.wrap(fp32Bytes);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < len; i++) {
            fp32[i] = bb.getFloat();
        }

        /**
         * 按L2范数归一化
         */
        float frac = calcNormalizeFactor(fp32);

        /**
         * 2. 将32位浮点数根据公式计算8位有符号整数向量
         */
        byte[] int8Bytes = new byte[len];

        for (int i = 0; i < len; i++) {
            int val = (int) (fp32[i] * frac * 128.0f);
            if (val > 127) {
                val = 127;
            } else if (val < -128) {
                val = -128;
            }
            int8Bytes[i] = (byte) val;
        }

        return int8Bytes;
    }
}
