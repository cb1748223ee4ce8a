package com.lorbelor.tool;

import com.lorbelor.palm.NativePalmLoader;

/**
 * Every method here is native and depends on the library loaded below.
 */
public class JXImageUtil {
    static {
        // Runs on first use of the class, so the native library is loaded before any of these
        // methods can be called.
        NativePalmLoader.load();
    }

    /**
     * NV21格式转单通道的灰度图
     * @param src NV21格式的图像数据
     * @param dst 输出灰图
     * @param srcWidth NV21格式图像的宽度
     * @param srcHeight NV21格式图像的高度
     * @return
     */
    public static native int nv21ToGrayAndSplit(byte[] src, byte[] dst, byte[] dst1, int srcWidth, int srcHeight);

    /**
     * NV21格式转换并旋转90度图像
     * @param src NV21格式的图像数据
     * @param dst 输出灰图
     * @param srcWidth NV21格式图像的宽度
     * @param srcHeight NV21格式图像的高度
     * @param dstWidth 输出灰图的宽度
     * @param dstHeight 输出灰图的高度
     * @return
     */
    public static native int nv21ToGrayRotateImage90(byte[] src, byte[] dst, int srcWidth, int srcHeight, int dstWidth, int dstHeight);

    /**
     * yuv图像经过裁剪旋转到640*480
     * @param src yuv图像
     * @param dst 灰度图像
     * @return
     */
    public static native int yuvToGrayRotateImage90(byte[] src, byte[] dst);

    /**
     * 旋转图像
     * @param src
     * @param dst
     * @return
     */
    public static native int rotateImage90(byte[] src, byte[] dst);

   /**
     * @param width 图像宽度
     * @param height 图像高度
     * @param mData 图像数据
     * @return
     */
    public static native int customMotionDetection(int width,int height, byte[] mData);

    public static native int palmMotionDetection(int width,int height,byte[] mData);

    public static native void clearCustomMotionDetection();

    /**
     * dst is an int array while src is bytes, so the output differs in element type from the
     * input.
     */
    public static native void getShowImage(byte[] src, int dst[]);
}
