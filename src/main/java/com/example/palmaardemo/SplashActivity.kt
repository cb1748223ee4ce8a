/*
 * Opens the palm device and fills its match group before the main screen starts. JXPalmUSBManager
 * asks for USB permission and reports the result to usbListener; only code 0 goes on to openPalm.
 * openPalm initializes the device through the shared JXPalmApi, adds each user from UserSvc.getAll
 * to the default group, then starts MainActivity and finishes. The permission receiver registered
 * in onCreate is unregistered in onDestroy, so those two calls stay paired.
 */
package com.example.palmaardemo

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.example.PalmDemoBuiltIn960.databinding.ActivitySplashBinding
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmApi
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.device.JXPalmUSBManager
import com.lorbelor.device.JXPalmUSBManagerListener

/**
 * The launcher: finds the palm device over USB, opens it, loads every stored user into the match
 * group, then opens MainActivity.
 */
class SplashActivity : AppCompatActivity() {
    lateinit var binding: ActivitySplashBinding
    private val TAG = SplashActivity::class.java.simpleName
    private lateinit var palmUSBManager: JXPalmUSBManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // usbListener is a property initializer, so it already exists when onCreate runs even
        // though it is declared below.
        palmUSBManager = JXPalmUSBManager(this, usbListener)
        palmUSBManager.registerUSBPermissionReceiver()
        palmUSBManager.initUSBPermission()
    }

    private val usbListener = object : JXPalmUSBManagerListener {
        override fun onCheckPermission(retVal: Int, usbDevice: UsbDevice?) {
            Log.d(TAG, "onCheckPermission $retVal")
            // Any other result code is only logged, so the splash stays on screen.
            if (retVal == 0) {
                // openPalm starts an activity and finishes this one, so it is posted to the UI
                // thread; a null device with code 0 would throw here.
                runOnUiThread { openPalm(usbDevice!!) }
            }
        }

        override fun onUSBArrived(usbDevice: UsbDevice?) {}

        override fun onUSBRemoved(usbDevice: UsbDevice?) {}
    }

    private fun openPalm(usbDevice: UsbDevice) {
        val palmApi = JXPalmStandaloneTool.getPalmInstance()
        // The return code is only logged; the group is built and MainActivity started whatever it
        // is.
        val ret = palmApi.initializeDevice(this, usbDevice, JXPalmApi.ANDROID_960_OTG_DEVICE)
        Log.d(TAG, "initializeDevice $ret")
        palmApi.initGroup(MainActivity.DEFAULT_GROUP)
        // Each stored user goes into the group under its name with its saved feature bytes, so
        // users enrolled in earlier runs can be matched.
        UserSvc.getAll().forEach {
            palmApi.addPalm(MainActivity.DEFAULT_GROUP, it.name, 0, it.feature)
        }
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing here means going back from MainActivity does not return to the splash.
        finish()
    }

    override fun onDestroy() {
        palmUSBManager.unRegisterUSBPermissionReceiver()
        super.onDestroy()
    }
}
