/*
 * Drives the android.hardware.Camera API to show a preview on a TextureView and pass each NV21
 * frame to a callback. Mirror, rotation and zoom are stored by setters and read only inside
 * startCamera, so they must be set before it. startCamera opens the camera, checks and applies the
 * preview size and parameters, and installs a SurfaceTexture listener that attaches the texture
 * and starts preview. Both stopCamera and the texture's destruction release the camera, and
 * startCamera releases any open one first.
 */
package com.k.camera2

import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.util.Log
import android.view.TextureView
import java.io.IOException

/**
 * Raw bytes of one preview frame, in the NV21 format set in startCamera.
 */
typealias PreviewData = ByteArray

class PreviewCamera{
    private var mCamera:Camera? = null
    private val TAG: String = "PreviewCamera"
    private var mirror = false
    /**
     * -1 leaves the display orientation unchanged; any value of 0 or more goes to
     * setDisplayOrientation.
     */
    private var rotate = -1
    /**
     * -1 means no zoom is set.
     */
    private var zoom = -1

    fun setMirror(mirror:Boolean){
        this.mirror = mirror
    }

    fun setRotate(rotate:Int){
        this.rotate = rotate
    }

    fun setZoom(zoom:Int){
        this.zoom = zoom
    }
    interface ICallback {
        fun onData(data: PreviewData, camera: Camera)
        fun onSucc(camera: Camera)
        fun onError(e: Exception)
    }

    /**
     * Releases any open camera first. Frames reach onData as NV21 bytes. onSucc fires once setup
     * is done; preview itself starts once the texture is available, at once if it already is.
     */
    fun startCamera(textureView:TextureView,cameraIndex: Int,width: Int,height: Int, callback: ICallback){
        this.stopCamera()
        try{
            mCamera = Camera.open(cameraIndex)

            // The exposure range is read here only for logging.
            val parameters = mCamera?.parameters
            val minExposure = parameters?.minExposureCompensation ?: 0
            val maxExposure = parameters?.maxExposureCompensation ?: 0
            Log.e(TAG, "startCamera: 最小曝光:$minExposure")
            Log.e(TAG, "startCamera: 最大曝光:$maxExposure")

            // Throws when width by height is not a supported size; the catch below passes that to
            // onError.
            this.checkPreviewSize(width, height)
            val params=mCamera!!.parameters
            Log.d(TAG, "width ${width}  height ${height}")
            params.setPreviewSize(width, height)
            params.previewFormat = ImageFormat.NV21
            val supportedFocusModes = params.supportedFocusModes
             if(supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
            // Example: zoom 5 with maxZoom 10 is applied; zoom 12 or -1 is skipped and the camera
            // default stays.
            if (zoom >= 0 && params.isZoomSupported && zoom <= params.maxZoom) {
                params.zoom = zoom
            }
            mCamera!!.parameters = params
            if (rotate >= 0) {
                mCamera!!.setDisplayOrientation(rotate)
            }

            this.initPreview(textureView)


            if (mirror) {
                // Turning the view around its Y axis mirrors only what is shown; the frames passed
                // to onData are unchanged.
                textureView.rotationY = 180f
            }
            mCamera!!.setPreviewCallback { data , camera -> callback.onData(data, camera) }
            callback.onSucc(mCamera!!)
        }catch (e:Exception){
            e.printStackTrace()
            callback.onError(e)
        }
    }

    fun stopCamera() {
        try {
            if (mCamera != null) {
                mCamera?.setPreviewCallback(null)
                mCamera?.stopPreview()
                mCamera?.release()
                mCamera = null
                Log.d(TAG, "关闭相机")

            }
        } catch (e: Exception) {
        }
    }

    /**
     * Restarts preview on the open camera without touching the texture; does nothing when no
     * camera is open.
     */
    fun startsCamera() {
        try {
            Log.d(TAG, "initPreview")
            mCamera?.startPreview()
            Log.d(TAG, "startPreview ")
        } catch (e: IOException) {
            e.printStackTrace()
            Log.d(TAG, "message ${e.message}")
        }
    }
    /**
     * Both width and height must match exactly and are not swapped, so 640x480 does not match a
     * supported 480x640.
     */
    private fun checkPreviewSize(previewWidth: Int, previewHeight: Int) {
        var sizeSupported = false
        val sizeList = mCamera!!.parameters.supportedPreviewSizes
        for (size in sizeList){
            if(size.width==previewWidth && size.height==previewHeight) sizeSupported = true
        }
        if (!sizeSupported) throw Exception("不支持该预览尺寸: [$previewWidth,$previewHeight]")
    }

    private fun initPreview(textureView: TextureView) {
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
                try {
                    Log.d(TAG, "initPreview")
                    mCamera?.setPreviewTexture(surfaceTexture)
                    mCamera?.startPreview()
                    Log.d(TAG, "startPreview ")
                } catch (e: IOException) {
                    e.printStackTrace()
                    Log.d(TAG, "message ${e.message}")
                }
            }


            override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
            }
            // Returning false tells TextureView not to release the texture itself, since it is
            // released just above; the camera is stopped along with it.
            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                Log.d(TAG, "onSurfaceTextureDestroyed ")
                surfaceTexture.release()
                stopCamera()
                return false
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
        // A surface that is already there gets no availability callback, so preview starts now.
        if (textureView.isAvailable) {
            textureView.surfaceTextureListener?.onSurfaceTextureAvailable(textureView.surfaceTexture!!, textureView.width, textureView.height)
        }
    }


    /**
     * Only when viewHeight exceeds 640 does the matrix map the view onto a centred 480x640 rect
     * and scale it back up; a 1080x1920 view gives scale max(1920/640, 1080/480) = 3.0. The matrix
     * is set through post, so it is applied on the view's thread.
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int, textureView: TextureView?) {
        if (textureView == null) {
            return
        }
        Log.d(TAG, "viewWidth $viewWidth")
        Log.d(TAG, "viewHeight $viewHeight")
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        val bufferRect = RectF(0f, 0f, 480F, 640F)
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (640 < viewHeight) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            val scale = Math.max(
                viewHeight.toFloat() / 640,
                viewWidth.toFloat() / 480)
            matrix.postScale(scale, scale, centerX, centerY)
        }
        textureView.post {
            textureView.setTransform(matrix)
        }
    }

    /**
     * Reads the parameters, sets exposure compensation and writes them back; nothing is applied
     * when no camera is open.
     */
    private fun setExposure(exposureValue: Int) {
        val parameters = mCamera?.parameters
        parameters?.setExposureCompensation(exposureValue)
        mCamera?.parameters = parameters
    }


}
