/*
 * Finds a USB palm device with vendor id 42921 and a product id from 1559 to 1568, gets permission
 * to use it, and reports plug and unplug events, all through one JXPalmUSBManagerListener.
 * registerUSBPermissionReceiver must run before initUSBPermission, because the permission wait
 * inside checkUSBPermission ends only when usbMgrReceiver sees the private permission action.
 * initUSBPermission does the polling and waiting on a new thread and delivers the outcome to
 * onCheckPermission from that thread; attach and detach callbacks come from the receiver.
 */
package com.lorbelor.device;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Random;
import java.util.concurrent.CountDownLatch;

public class JXPalmUSBManager {

    private Context mContext = null;
    /**
     * A random 16-character action name made for each instance, so the permission broadcast this
     * instance requests is matched by its own receiver and not by another instance's.
     */
    private String ACTION_USB_PERMISSION;
    private boolean mbRegisterFilter = false;
    /**
     * Created just before a permission request and counted down by usbMgrReceiver; it is null at
     * other times, so a stray permission broadcast then does nothing.
     */
    private CountDownLatch countDownLatchPermission = null;

    //把三个接口抽象为一个监听器
    private JXPalmUSBManagerListener xrPalmUSBManagerListener = null;

    public JXPalmUSBManager(Context context, JXPalmUSBManagerListener xrPalmUSBManagerListener) {
        if (context == null || xrPalmUSBManagerListener == null) {
            throw new NullPointerException("context or listener is null");
        }
        this.xrPalmUSBManagerListener = xrPalmUSBManagerListener;
        this.ACTION_USB_PERMISSION = createRandomString(SOURCE_STRING, DEFAULT_LENGTH);
        this.mContext = context;
    }

    private boolean isNullOrEmpty(String param) {
        return param == null || param.isEmpty();
    }

    private static final String SOURCE_STRING = "0123456789-_abcdefghigklmnopqrstuvwxyzABCDEFGHIGKLMNOPQRSTUVWXYZ";

    private static final int DEFAULT_LENGTH = 16;

    /**
     * Picks a random index into source for each of the length positions and appends that
     * character; a null or empty source gives an empty string.
     */
    private String createRandomString(String source, int length) {
        if (isNullOrEmpty(source)) {
            return "";
        }

        StringBuffer resultString = new StringBuffer();
        Random random = new Random();

        for (int i = 0; i < length; i++) {
            resultString.append(source.charAt(random.nextInt(source.length())));
        }

        return resultString.toString();
    }

    private BroadcastReceiver usbMgrReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Releases the thread blocked in checkUSBPermission; this branch does not look at
            // whether permission was granted, so that thread checks hasPermission again
            // afterwards.
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (countDownLatchPermission != null) {
                    countDownLatchPermission.countDown();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int device_vid = device.getVendorId();
                int device_pid = device.getProductId();

                // Only devices in the same vendor and product range that checkUSBPermission
                // accepts reach the listener; all other USB devices are ignored.
                if (device_vid == 42921 && device_pid >= 1559 && device_pid <= 1568) {
                    xrPalmUSBManagerListener.onUSBArrived(device);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                int device_vid = device.getVendorId();
                int device_pid = device.getProductId();

                if (device_vid == 42921 && device_pid >= 1559 && device_pid <= 1568) {
                    xrPalmUSBManagerListener.onUSBRemoved(device);
                }
            }
        }
    };

    //注册监听USB动态插拔事件等
    public boolean registerUSBPermissionReceiver() {
        if (mContext == null || mbRegisterFilter) {
            return false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13, a receiver registered at runtime must state whether other apps may send
        // to it; RECEIVER_NOT_EXPORTED stops other apps from sending it the private permission
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(usbMgrReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(usbMgrReceiver, filter);
        }
        mbRegisterFilter = true;
        return true;
    }

    //解除注册
    public void unRegisterUSBPermissionReceiver() {
        if (null != mContext && mbRegisterFilter) {
            mContext.unregisterReceiver(usbMgrReceiver);
            mbRegisterFilter = false;
        }
    }

    //检查usb权限等，未找到设备时每3秒重新查找
    private UsbCheckResult checkUSBPermission(){
        UsbCheckResult result = new UsbCheckResult();
        UsbDevice usbKeyDeviceSelect = null;
        // Polls the device list every 3 seconds and leaves the loop only once a matching device
        // appears, so the calling thread stays blocked for as long as no such device is plugged
        // in.
        do {
            UsbManager mDevManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            Log.i("checkUSBPermission","getDeviceList:"+mDevManager.getDeviceList().size());
            //获取USB设备列表
            for (UsbDevice device : mDevManager.getDeviceList().values()) {
                int device_vid = device.getVendorId();
                int device_pid = device.getProductId();
                Log.i("checkUSBPermission","device_vid:"+device_vid+" device_pid:"+device_pid);
                if (device_vid == 42921 && device_pid>=1559 && device_pid<=1568) {
                    usbKeyDeviceSelect = device;
                }

                if (null != usbKeyDeviceSelect) {
                    break;
                }
            }

            if (null != usbKeyDeviceSelect) {
                break;
            }

            SystemClock.sleep(3000);
        }while (true);

        if (usbKeyDeviceSelect == null) {
            result.setRetVal(-1);
            return result;
        } else {
            UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
            if (!usbManager.hasPermission(usbKeyDeviceSelect)) {
                // A fresh one-count latch for each request, created before requestPermission so
                // that a quick reply from the receiver still finds it.
                countDownLatchPermission = new CountDownLatch(1);

                Intent intent = new Intent(ACTION_USB_PERMISSION);
                // Points the broadcast at this app's own package so that it reaches
                // usbMgrReceiver.
                intent.setPackage(mContext.getPackageName());
                int flag = 0;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flag |= PendingIntent.FLAG_MUTABLE;
                } else {
                    flag |= PendingIntent.FLAG_IMMUTABLE;
                }
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0,
                        intent, flag);
                //申请USB权限
                usbManager.requestPermission(usbKeyDeviceSelect, mPermissionIntent);
                try {
                    // Blocks until usbMgrReceiver counts down; an interrupt ends the wait early
                    // and falls through to the hasPermission check below.
                    countDownLatchPermission.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                countDownLatchPermission = null;

                // A refusal gives -2 with no device; a grant gives 0 together with the device.
                if (!usbManager.hasPermission(usbKeyDeviceSelect)) {
                    result.setRetVal(-2);
                    return result;
                }
            }

            result.setRetVal(0);
            result.setDevice(usbKeyDeviceSelect);
            return result;
        }
    }

    //检查USB权限和设备状态
    public void initUSBPermission(){
        // Runs on its own thread because checkUSBPermission sleeps and waits, so onCheckPermission
        // is called on that thread and not on the caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsbCheckResult result = checkUSBPermission();
                xrPalmUSBManagerListener.onCheckPermission(result.getRetVal(), result.getDevice());
            }
        }).start();
    }
}
