package com.example.palmaardemo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PalmFeatureConverts
{


    /**
     * Writes 2 bytes per short, low byte first. For example, 0x0102 becomes {0x02, 0x01}.
     */
    public static byte[] shortArrayToLittleEndianBytes(short[] shorts) {
        // Allocate ByteBuffer with size for short array (each short is 2 bytes)
        ByteBuffer byteBuffer = ByteBuffer.allocate(shorts.length * 2);

        // Set the byte order to LITTLE ENDIAN
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // Write each short value to byte buffer
        for (short s : shorts) {
            byteBuffer.putShort(s);
        }

        // Return the byte array
        return byteBuffer.array();
    }


    /**
     * Drops an 8-byte header and a 4-byte trailer, then converts each little-endian int16 into a
     * little-endian float divided by 30000. For example, 15000 becomes 0.5f, and 20 input bytes
     * give 4 samples and 16 output bytes. Input shorter than 12 bytes fails at the array
     * allocation.
     */
    public static byte[] int16BytesToFp32Bytes(byte[] srcInt16Bytes) {
        // 裁剪前8字节和后4字节，得到功能数据（int16字节数组）
        int validInt16Length = srcInt16Bytes.length - 8 - 4;
        byte[] int16Bytes = new byte[validInt16Length];
        System.arraycopy(srcInt16Bytes, 8, int16Bytes, 0, validInt16Length);

        // 校验有效字节长度（必须是2的倍数，因int16占2字节）
        if (int16Bytes.length % 2 != 0) {
            throw new IllegalArgumentException("Input byte array length must be even (multiple of 2).");
        }

        // 计算int16有多少个值，对应fp32个数相同，但字节长度是2倍
        int numSamples = int16Bytes.length / 2;
        byte[] fp32Bytes = new byte[numSamples * 4]; // 每个float占4字节

        // 包装输入输出字节流，统一为小端序
        ByteBuffer inputBuffer = ByteBuffer.wrap(int16Bytes).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer outputBuffer = ByteBuffer.wrap(fp32Bytes).order(ByteOrder.LITTLE_ENDIAN);

        // 逐采样转换：int16（2字节）→ fp32（4字节）
        for (int i = 0; i < numSamples; i++) {
            // 读取2字节int16值（小端序）
            short int16Val = inputBuffer.getShort();
            // 转换为fp32：除以缩放系数30000
            float fp32Val = (float) int16Val / 30000f;
            // 写入4字节float值（小端序）
            outputBuffer.putFloat(fp32Val);
        }

        return fp32Bytes;
    }

}
