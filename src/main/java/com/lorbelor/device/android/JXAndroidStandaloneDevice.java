/*
 * Drives a palm-vein USB device directly through Android's USB host API. openDevice takes the
 * first interface and sorts its bulk endpoints into a data-in endpoint, a capture endpoint and an
 * out endpoint. It then claims the interface, powers the device on, reads its image size and
 * drains both in endpoints. After that, each command is a vendor control transfer whose request
 * code is one of the constants below, and bulk payloads such as images and features follow on the
 * capture or data endpoint. Most public methods are synchronized on the instance, so a command and
 * its bulk read are not interleaved with another synchronized call. Subclasses supply
 * exportEnrollImg.
 */
package com.lorbelor.device.android;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.lorbelor.device.JXPalmDevice;
import com.lorbelor.palm.JXImage;
import com.lorbelor.palm.OTGBuf;

/**
 * 通过USB直接通信的掌静脉设备基类
 */
public abstract class JXAndroidStandaloneDevice extends JXPalmDevice {

    private final String TAG = JXAndroidStandaloneDevice.class.getSimpleName();

    static final int PVD_PID = 0x0620;
    static final int PVD_VID = 0xA7A9;

    /**
     * Vendor request codes, passed as the bRequest of controlTransfer together with
     * USB_TYPE_VENDOR; the wValue and wIndex fields carry each command's arguments.
     */
    static final int PVD_VCMD_NULL = 31;
    static final int PVD_VCMD_GET_SINGLE_IMG = 16;
    static final int PVD_VCMD_SET_CMOS_REG = 17;
    static final int PVD_VCMD_GET_CMOS_REG = 18;
    static final int PVD_VCMD_GET_FW_VERSION = 32;
    static final int PVD_VCMD_SET_BELL_RING = 33;
    static final int PVD_VCMD_SET_CTL_STATE = 34;
    static final int PVD_VCMD_GET_CTL_STATE = 35;
    static final int PVD_VCMD_SET_TEST_LED = 19;
    static final int PVD_VCMD_SET_IR_LED = 21;
    static final int PVD_VCMD_GET_IR_LED = 22;
    static final int PVD_VCMD_SET_RGB_LED = 23;
    static final int PVD_VCMD_GET_RGB_LED = 24;
    static final int PVD_VCMD_SET_WHITE_LED = 48;
    static final int PVD_VCMD_GET_WHITE_LED = 49;
    static final int PVD_VCMD_GET_PALM_HEIGHT = 50;
    static final int PVD_VCMD_GET_TOUCH_STATE = 25;
    static final int PVD_VCMD_WAKEUP_CMOS = 26;
    static final int PVD_VCMD_STALL_CMOS = 27;
    static final int PVD_VCMD_GET_CMOS_STATE = 28;
    static final int PVD_VCMD_RESET_DAT_EP = 29;
    static final int PVD_VCMD_GET_DEVICE_CFG = 30;
    static final int PVD_VCMD_GET_SPEAKER_VOICE = 52;
    static final int PVD_VCMD_SET_SPEAKER_VOICE = 53;
    static final int PVD_VCMD_SET_DEVICE_CFG = 51;
    static final int PVD_VCMD_START_DESK_ENROLL = 80;
    static final int PVD_VCMD_GET_ENROLL_STATE = 81;
    static final int PVD_VCMD_EXPORT_ENROLL_FEAT = 82;
    static final int PVD_VCMD_EXPORT_ENROLL_IMG = 83;
    static final int PVD_VCMD_SAVE_ENROLL_DATA = 84;
    static final int PVD_VCMD_GET_RECG_FEAT = 85;
    static final int PVD_VCMD_GET_DEV_INFO = 64;
    static final int PVD_CMD_GET_FW_VERSION = 32;
    static final int PVD_VCMD_SET_WORK_MODE = 96;

    /**
     * Further request codes. PCMD_GET_STD_PALM_VEIN_IMG and PCMD_GET_STD_PALM_PRINT_IMG start the
     * two captures below, and PVD_VCMD_GET_DEV_SERIAL reads the serial string.
     */
    static final int PCMD_GET_SRC_PALM_PRINT_IMG = 65;
    static final int PCMD_GET_SRC_PALM_VEIN_IMG = 66;
    static final int PCMD_GET_SRC_PALM_MIX_IMG = 67;
    static final int PCMD_GET_STD_PALM_VEIN_IMG = 68;
    static final int PVD_VCMD_GET_DEV_SERIAL = 69;
    static final int PCMD_GET_STD_PALM_PRINT_IMG = 70;

    /**
     * Bulk endpoint addresses, with the 0x80 bit marking direction in. openDevice treats the in
     * endpoint at PVD_DATA_IN_EP as the data endpoint and any other in endpoint as the capture
     * endpoint.
     */
    private static final int PVD_IMG_IN_EP = 0x81;
    private static final int PVD_DATA_IN_EP = 0x83;
    private final int MAX_DISTANCE = 800;
    private final int MIN_DISTANCE = 30;
    private int mTofBias = 20;
    private int mDeviceType = 0;
    /**
     * Set by openDevice, and null before open and after closeDevice. Most commands test this
     * connection rather than isDeviceOpen and return early when it is null.
     */
    protected UsbDeviceConnection mUsbDeviceConnection;
    /**
     * mUsbEpIn carries feature and enrollment data and mUsbEpInCapture carries images. When the
     * device has no endpoint at PVD_DATA_IN_EP, mUsbEpIn is set to the capture endpoint.
     */
    protected UsbEndpoint mUsbEpIn;
    protected UsbEndpoint mUsbEpInCapture;
    protected UsbEndpoint mUsbEpOut;
    protected UsbManager mUsbManager;
    protected UsbInterface mUsbInterface;
    private byte[] mSerialNumber;
    private byte[] mFvdParams;
    /**
     * These are defaults; getDeviceInfo replaces them with the height and width the device reports
     * during openDevice.
     */
    protected int imgWidth = 640;
    protected int imgHeight = 480;

    /**
     * Each device instance has its own flag. The capture methods check this flag, not the
     * connection.
     */
    protected boolean isDeviceOpen = false;

    public JXAndroidStandaloneDevice() {
        mUsbManager = null;
        mUsbInterface = null;
        mUsbDeviceConnection = null;
    }

    /**
     * No setup is needed before openDevice, so init and destroy only report success.
     */
    @Override
    public int init() {
        return 0;
    }

    @Override
    public int destroy() {
        return 0;
    }

    @Override
    public synchronized int openDevice(Context context, UsbDevice device) {
        // Returns the DEVICE_ERROR ordinal of the first step that fails (INTERFACE_NOT_FOUND,
        // END_POINT_IN_NOT_FOUND or OPEN_DEVICE_FAIL), or SUCCESS. The context is used only to get
        // the UsbManager.
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // 只使用第一个接口
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            mUsbInterface = usbInterface;
            break;
        }

        if (mUsbInterface == null) {
            return DEVICE_ERROR.INTERFACE_NOT_FOUND.ordinal();
        }
        // Only bulk endpoints count. Each in endpoint that is not at PVD_DATA_IN_EP overwrites
        // mUsbEpInCapture, so when there are several the last one wins.
        for (int j = 0; j < mUsbInterface.getEndpointCount(); j++) {
            UsbEndpoint endpoint = mUsbInterface.getEndpoint(j);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                continue;
            if ( endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                Log.e(TAG, "point " + endpoint.getAddress());
                if (endpoint.getAddress() == PVD_DATA_IN_EP) {
                    mUsbEpIn = endpoint;
                }else {
                    mUsbEpInCapture = endpoint;
                }

            } else {
                mUsbEpOut = endpoint;
            }
        }

        // Without a separate data endpoint, feature and enrollment reads share the capture
        // endpoint; only a missing capture endpoint is an error.
        if (mUsbEpIn ==null){
            mUsbEpIn = mUsbEpInCapture;
        }
        if (mUsbEpInCapture == null) {
            return DEVICE_ERROR.END_POINT_IN_NOT_FOUND.ordinal();
        }
        this.mUsbDeviceConnection = this.mUsbManager.openDevice(device);
        if (this.mUsbDeviceConnection == null)
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();

        // Claiming with force set to true detaches any kernel driver bound to the interface. On
        // failure the connection is closed and cleared, so later commands see no device.
        if (this.mUsbDeviceConnection.claimInterface(this.mUsbInterface, true)) {
            Log.e(TAG, "找到设备接口");
        } else {
            this.mUsbDeviceConnection.close();
            this.mUsbDeviceConnection = null;
            return DEVICE_ERROR.OPEN_DEVICE_FAIL.ordinal();
        }

        // setCtlState and getDeviceInfo run before isDeviceOpen is set, which works because they
        // test mUsbDeviceConnection, not the flag. Their results are not checked, so a failed info
        // read leaves the default image size in place.
        setCtlState(1);//上电状态

        getDeviceInfo();//获取信息
        isDeviceOpen = true;

        // Drains stale bytes first from the data endpoint and then from the capture endpoint, so
        // that the first feature or image read begins on a fresh payload.
        clearEnroll();
        clearImageBuf();
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    /**
     * Reads and discards up to 307200 bytes (640 × 480) from the capture endpoint with a 2-second
     * timeout. The result is ignored, so an empty endpoint simply times out.
     */
    private synchronized void clearImageBuf() {
        if (mUsbDeviceConnection==null){
            return;
        }
        JXImage image = new JXImage(600, 640, 1);
        mUsbDeviceConnection.bulkTransfer(mUsbEpInCapture,image.getData(), 307200,2000);
        image.recycle();
    }

    @Override
    public synchronized int closeDevice() {
        // Only the connection and the open flag are reset; the endpoint and interface fields keep
        // their values.
        if (mUsbDeviceConnection != null) {
            mUsbDeviceConnection.close();
            mUsbDeviceConnection = null;
        }
        isDeviceOpen = false;
        return 0;
    }

    /**
     * 获取当前手掌距离
     * @return
     */
    @Override
    public synchronized int getDistance() {
        // Returns -1 when there is no connection or the reply is short. Otherwise the 2-byte reply
        // is read as little-endian unsigned, so bytes 0x2C, 0x01 give 44 + 1·256 = 300.
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] data = new byte[2];
        int ret = this.mUsbDeviceConnection.controlTransfer( UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_PALM_HEIGHT, 0,0, data, data.length, 2000);
        if (ret != data.length)
            return -1;
        return (0xFF & data[0]) | ((0xFF & data[1]) << 8);
    }

    /**
     * The two-argument forms pass force as false, so a rejected capture request returns
     * CAPTURE_CMD_FAIL at once.
     */
    @Override
    public int capture(byte[] image, int length) {
        return capture(image,length,false);
    }

    @Override
    public int capturePrintImage(byte[] image, int length) {
        return capturePrintImage(image,length,false);
    }

    /**
     * 采集掌纹图
     * @param image
     * @return
     */
    public synchronized int capturePrintImage(byte[] image,int length ,boolean force) {
        // Sends the print-image request with no data stage, then reads exactly length bytes from
        // the capture endpoint into image, which must hold at least that many bytes. With force
        // set, a failed request is ignored and the reads still run.
        if (!isDeviceOpen) {
            return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        }
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PCMD_GET_STD_PALM_PRINT_IMG, 0,0,null,0,2000);
        if (len < 0 && !force) {
            return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        }
        OTGBuf buf = OTGBuf.obtain();
        len = 0;
        // The image is read in pieces of at most 16384 bytes. For length 307200 that is 18 full
        // pieces (294912 bytes) and then one of 12288. Each piece lands in the pooled OTGBuf and
        // is copied at offset len, so len advances only by the bytes that actually arrived.
        while (len < length) {
            int cap;
            if (length - len > 16384) {
                cap = 16384;
            }else {
                cap = length - len;
            }
            int ret = mUsbDeviceConnection.bulkTransfer(mUsbEpInCapture, buf.data, cap,2000);
            if (ret == -1) {
                return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
            }
            System.arraycopy(buf.data,0,image, len,ret);
            len += ret;
        }
        buf.recycle();
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    /**
     * 采集掌静脉图
     * @param image
     * @return
     */
    public synchronized int capture(byte[] image,int length,boolean force) {

        if (!isDeviceOpen) {
            return DEVICE_ERROR.DEVICE_NOT_OPEN.ordinal();
        }
        // Follows the same flow as capturePrintImage but sends the standard vein-image request;
        // the bytes arrive on the same capture endpoint.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PCMD_GET_STD_PALM_VEIN_IMG, 0,0,null,0,2000);
        if (len < 0 && !force) {
            return DEVICE_ERROR.CAPTURE_CMD_FAIL.ordinal();
        }
        OTGBuf buf = OTGBuf.obtain();
        len = 0;
        while (len < length) {
            int cap;
            if (length - len > 16384) {
                cap = 16384;
            }else {
                cap = length - len;
            }
            int ret = mUsbDeviceConnection.bulkTransfer(mUsbEpInCapture, buf.data, cap,2000);
            // A failed read ends the capture at once and leaves any bytes already copied in image.
            if (ret == -1) {
                return DEVICE_ERROR.READ_IMAGE_ERROR.ordinal();
            }
            System.arraycopy(buf.data,0,image, len,ret);
            len += ret;
        }
        buf.recycle();
        return DEVICE_ERROR.SUCCESS.ordinal();
    }

    /**
     *
     * @return
     */
    @Override
    public boolean isOpen() {
        return isDeviceOpen;
    }

    /**
     * 清空数据端点中残留的数据
     * @return
     */
    private synchronized int clearEnroll(){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        // Reads up to 65536 bytes from the data endpoint into clearBuf with a short 200 ms
        // timeout. It returns the byte count, or a negative result when nothing arrives in time.
        int len = this.mUsbDeviceConnection.bulkTransfer(mUsbEpIn,clearBuf,65536,200);
        return len;
    }


    /**
     * Scratch buffer that clearEnroll writes into; nothing here reads its contents.
     */
    private byte[] clearBuf = new byte[65536];
    /**
     * 导出当前注册的特征
     * @return
     */
    public synchronized int exportEnrollFeat(byte[] data){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        // Asks, with wValue 2, for a 5-byte header in which byte 0 is a status (0 means no data)
        // and bytes 1-4 are a little-endian feature length; 0x00, 0x04, 0x00, 0x00 gives 1024. The
        // feature then follows on the data endpoint within 8 seconds. Returns 0 on success, the
        // transfer result for a short header, and -1 otherwise.
        byte[] temp = new byte[5];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_EXPORT_ENROLL_FEAT, 2,0,temp,temp.length,2000);
        if (len != temp.length)
            return len;
        if (temp[0] == 0) {//PV_ERR_EXPORT_DATA
            Log.e(TAG, "PV_ERR_EXPORT_DATA");
            return -1;
        }

        int featureLength = (0xFF & temp[1]) | ((0xFF & temp[2]) << 8) | ((0xFF & temp[3]) << 16) | ((0xFF & temp[4]) << 24);
        if (data.length < featureLength) {//PV_ERR_PARAM
            Log.e(TAG, "PV_ERR_PARAM");
            return -1;
        }
        // A single bulk read must deliver the whole feature; anything shorter than featureLength
        // counts as a broken packet.
        len = this.mUsbDeviceConnection.bulkTransfer(this.mUsbEpIn, data, featureLength,8000);
        if (len <= 0 || len < featureLength) {//PV_ERR_USB_BROKEN_PKT
            Log.e(TAG, "PV_ERR_USB_BROKEN_PKT");
            return -1;
        }
        return 0;
    }


    /**
     * 获取当前特征
     * @return
     * @param data
     */
    public synchronized int getCurrentRecognizeFeat(byte[] data){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        // The header is 6 bytes, but only bytes 0-4 are used: the status must be 1, followed by
        // the same little-endian length as in exportEnrollFeat. Failures return -1 for a bad
        // status, -2 for a buffer that is too small, -3 for a short bulk read, or the raw transfer
        // result for a short header.
        byte[] temp = new byte[6];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_RECG_FEAT, 0,0,temp,temp.length,2000);
        if (len != temp.length)
            return len;
        if (temp[0] != 1) {//PV_ERR_EXPORT_DATA
            return -1;
        }

        int featureLength = (0xFF & temp[1]) | ((0xFF & temp[2]) << 8) | ((0xFF & temp[3]) << 16) | ((0xFF & temp[4]) << 24);
        if (data.length < featureLength) {//PV_ERR_PARAM
            return -2;
        }
        len = this.mUsbDeviceConnection.bulkTransfer(this.mUsbEpIn, data, featureLength,8000);
        if (len <= 0 || len < featureLength) {//PV_ERR_USB_BROKEN_PKT
            return -3;
        }
        return 0;

    }

    /**
     * 设备序列号
     * @return
     */
    public synchronized String getDeviceSerial(){
        if (mUsbDeviceConnection == null) {
            return null;
        }
        // The reply is a zero-terminated string of up to 64 bytes. The text ends at the first 0
        // byte, or takes all 64 bytes if there is none, and is decoded with the platform default
        // charset.
        byte[] temp = new byte[64];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_DEV_SERIAL, 0,0,temp,temp.length,2000);
        if (len <= 0)
            return null;
        int i;
        for (i = 0;i < temp.length;i++) {
            if (temp[i] == 0)
                break;
        }
        return new String(temp,0,i);
    }

    /**
     * 获取设备固件版本
     * @return
     */
    public synchronized String getFirmwareVersion(){
        if (mUsbDeviceConnection == null) {
            return null;
        }
        // Decodes the same way as getDeviceSerial and asks with wValue 0, whereas
        // getDeviceFWVersion asks with wValue 1.
        byte[] temp = new byte[64];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_FW_VERSION, 0,0,temp,temp.length,2000);
        if (len <= 0)
            return null;
        int i;
        for (i = 0;i < temp.length;i++) {
            if (temp[i] == 0)
                break;
        }
        return new String(temp,0,i);
    }

    /**
     * 获取设备配置参数
     * @return
     */
    public synchronized byte[] getDeviceCfg(){
        if (mUsbDeviceConnection == null) {
            return null;
        }
        // The whole 64-byte buffer is returned whenever any byte arrives, so bytes past the reply
        // length stay 0.
        byte[] temp = new byte[64];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_DEVICE_CFG, 0,0,temp,temp.length,2000);
        if (len <= 0)
            return null;
        return temp;
    }
    /**
     * Reads the 24-byte info block and takes the image size from it: bytes 16-17 are the height
     * and bytes 18-19 the width, each little-endian, so 0xE0, 0x01 gives 480. A failed read
     * returns null and leaves imgWidth and imgHeight unchanged.
     */
    public synchronized byte[] getDeviceInfo(){
        if (mUsbDeviceConnection == null) {
            return null;
        }
        byte[] temp = new byte[24];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_DEV_INFO, 0,0,temp,temp.length,2000);
        if (len <= 0)
            return null;
        imgHeight = (temp[16] & 0xFF) + ((temp[17] & 0xFF) << 8);
        imgWidth = (temp[18] & 0xFF) + ((temp[19] & 0xFF) << 8);
        Log.e(TAG, "width "+imgWidth + " height "+imgHeight);
        return temp;
    }

    /**
     * 设置设备上电下电
     * @param state
     * @return
     */
    public synchronized int setCtlState(int state){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        // Any non-zero state becomes 1, so 5 and 1 both mean power on. The value travels in wValue
        // with no data stage, and the method returns the transfer result.
        int isOpen = state == 0 ? 0 : 1;
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_SET_CTL_STATE, isOpen,0,temp,0,2000);
        return len;
    }

    /**
     * 设置设备的工作状态
     * @param state
     * @return
     */
    public synchronized int setWorkMode(int state){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        // state is passed unchanged as wValue with no data stage.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_SET_WORK_MODE, state,0,temp,0,2000);
        return len;
    }



    /**
     * 开始DeskEnroll
     * @param timeout
     * @return
     */
    public synchronized int startEnroll(int timeout){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        // Drains the data endpoint first, so bytes left from an earlier export are not read as the
        // new enrollment's data. The timeout goes to the device in wValue, while the transfer
        // itself waits 2 seconds.
        clearEnroll();
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_START_DESK_ENROLL, timeout,0,temp,0,2000);
        return len;
    }

    /**
     * 注册状态获取
     * @return 注册状态，传输失败时返回传输结果
     */
    public synchronized int getEnrollState(){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        // With a 2-byte reply, temp[0] is the high byte and temp[1] the low byte, both unsigned.
        // Any other length returns the raw transfer result.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_ENROLL_STATE, 0,0,temp,2,2000);
        if (len == 2) {
            return ((temp[0] & 0xFF) << 8) | (temp[1] & 0xFF);
        }else {
            return len;
        }
    }

    /**
     * 设置IR灯的亮度
     * @param light 灯光亮度
     * @return
     */
    public synchronized int setIrLED(int light){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_SET_IR_LED, light,0,temp,0,2000);
        return len;
    }

    /**
     * 获取IR灯的亮度
     * @return
     */
    public synchronized int getIrLED(){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[1];
        temp[0] = (byte) 0xff;
        // Returns the single reply byte, or -1 when the reply is not exactly one byte.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_IR_LED, 0,0,temp,temp.length,2000);
        if (len != temp.length) {
            return -1;
        }else {
            return temp[0];
        }
    }

    /**
     * 设置白灯亮度
     * @param light
     * @return
     */
    public synchronized int setWhiteLED(int light){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_SET_WHITE_LED, light,0,temp,0,2000);
        return len;
    }

    /**
     * 获取白灯参数
     * @return
     */
    public synchronized int getWhiteLED(){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[1];
        temp[0] = (byte) 0xff;
        // Unlike getIrLED, a reply of the wrong length returns the raw transfer result rather than
        // -1.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_WHITE_LED, 0,0,temp,temp.length,2000);
        if (len != temp.length) {
            return len;
        }else {
            return temp[0];
        }
    }

    /**
     * 设置彩灯
     * @param r
     * @param g
     * @param b
     * @return
     */
    @Override
    public synchronized int setLED(int r, int g, int b) {
        // The colour travels in the setup packet as wValue = r | g << 8 and wIndex = b. For
        // example, r 255, g 16, b 0 gives wValue 4351. Because the length is 0, temp is not sent.
        // There is no connection check, so call this only after openDevice.
        byte[] temp = new byte[3];
        temp[0] = (byte) 0x00;
        temp[1] = (byte) 0x01;
        temp[2] = (byte) 0x00;
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_SET_RGB_LED,r + (g<<8),b,temp,0,2000);
        return len;
    }

    /**
     * 播放声音
     * @param index
     * @return
     */
    public synchronized int playWav(int index){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        // index travels as wValue under request code 52 with no data stage, and the method returns
        // the transfer result.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_GET_SPEAKER_VOICE, index,0,temp,0,2000);
        return len;
    }

    /**
     * 设置声音音量
     * @param volume 音量
     * @return
     */
    public synchronized int setVolume(int volume){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        // volume travels as wValue under request code 53 with no data stage.
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_SET_SPEAKER_VOICE, volume,0,temp,0,2000);
        return len;
    }

    /**
     * 复位（重置）数据端口
     * @return
     */
    public synchronized int resetDatEP(){
        if (mUsbDeviceConnection == null) {
            return -1;
        }
        byte[] temp = new byte[2];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_OUT,PVD_VCMD_RESET_DAT_EP, 0,0,temp,0,2000);
        return len;
    }

    @Override
    public synchronized String getDeviceFWVersion() {
        // There is no connection check here, so call this only while the device is open. It
        // returns an empty string rather than null on failure, and the text comes from the
        // inherited byteArrayToString over all 64 bytes.
        byte[] temp = new byte[64];
        int value = 1;
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_FW_VERSION, value,0,temp,temp.length,2000);
        if (len > 0){
            return byteArrayToString(temp);
        }
        return "";
    }

    @Override
    public synchronized String getDeviceSerialNumber() {
        // Works like getDeviceFWVersion, with the serial request and wValue 0.
        byte[] temp = new byte[64];
        int len = this.mUsbDeviceConnection.controlTransfer(UsbConstants.USB_TYPE_VENDOR|UsbConstants.USB_DIR_IN,PVD_VCMD_GET_DEV_SERIAL, 0,0,temp,temp.length,2000);
        if (len > 0){
            return byteArrayToString(temp);
        }
        return "";
    }

    /**
     * Each subclass decides how an enrolled image is exported.
     */
    public abstract ExportImageResult exportEnrollImg();
}
