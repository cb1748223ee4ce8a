/*
 * Runs palm enrolment: onCreate registers the enroll listener, starts enrolment and starts
 * capture, and each captured frame is drawn onto two texture views. Enrolment callbacks do one of
 * three things: show and speak a positioning tip, restart after one second, or deliver a finished
 * feature. A finished feature is matched against the default group, and a palm already stored
 * under another user opens a dialog instead of creating a record. Otherwise a name dialog writes
 * the user row, the palm template and a JPEG snapshot on the IO dispatcher, then closes the
 * activity. isEnroll, updateUserName and the dialog reference are shared between the callbacks and
 * the dialogs, and onDestroy cancels pending restarts and the enrolment.
 */
package com.example.palmaardemo

import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.example.PalmDemoBuiltIn960.R
import com.example.PalmDemoBuiltIn960.databinding.ActivityRegisterBinding
import com.example.palmaardemo.app.App
import com.example.palmaardemo.audio.AudioPlay
import com.example.palmaardemo.audio.UriUtils
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Multimodal.JXPalmMatchResult
import com.lorbelor.Standalone.JXPalmCaptureThread
import com.lorbelor.Standalone.JXPalmEnrollListener
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.palm.JXImage
import com.lorbelor.palm.JXPalmFeature

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegisterActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra that switches the screen into update mode for an existing user; when it is
         * absent or blank, a new user is enrolled.
         */
        const val EXTRA_UPDATE_USER_NAME = "update_user_name"
    }
    lateinit var binding: ActivityRegisterBinding
    /**
     * Kept so only one already-enrolled dialog shows at a time and so onDestroy can dismiss it.
     */
    private var palmAlreadyEnrolledDialog: AlertDialog? = null
    /**
     * Null means a new enrolment; otherwise it holds the user whose palm is replaced. It is also
     * set by the already-enrolled dialog's change-palm button.
     */
    var updateUserName: String? = null
    val TAG = RegisterActivity::class.java.simpleName

    // Tip information reported during collection, related tips in broadcast playback
    val PV_TIP_INPUT_PALM = 1 // Please place your palm
    val PV_TIP_MOVE_FARAWAY = 2 // Palm too far away
    val PV_TIP_MOVE_CLOSER = 3 // Palm too close
    val PV_TIP_INVALID_BRIGHT = 4 // Bad environment (light too strong)
    val PV_TIP_KEEP_PALM_STABLE = 5 // Keep palm still
    val PV_TIP_KEEP_PALM_DIRECTION = 6 // Keep palm facing straight
    val PV_TIP_MOVE_PALM_DOWN = 7 // Move palm down
    val PV_TIP_MOVE_PALM_UP = 8 // Move palm up
    val PV_TIP_MOVE_PALM_LEFT = 9 // Move palm left
    val PV_TIP_MOVE_PALM_RIGHT = 10 // Move palm right
    val PV_TIP_CAP_SUCCESS = 20 // Capture successful
    val PV_TIP_ENROLL_FINISH = 100 // Registration complete
    /**
     * Gate that lets a run of successful enrol callbacks open only one name dialog. It is cleared
     * when the dialog opens and set again when the dialog is cancelled.
     */
    var isEnroll = true
    /**
     * Number of numbered progress cells that initView adds, labelled 1 to 3.
     */
    val COLLECT_TIMES = 3

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity. The
     * enrolment restarts posted here therefore run on the main thread, and onDestroy removes them.
     */
    val handlerEnroll = Handler()
    /**
     * Filled from the default locale in onCreate; play picks the Chinese clips only when it equals
     * "zh".
     */
    var language = ""

    /** The tip last played, so the same tip is not played again in a row */
    private var currentPlayingTip = -1
    /**
     * Holds 60 only until onCreate replaces it with the stored, clamped value.
     */
    private var matchScoreThreshold = 60

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(TAG, "RegisterActivity onCreate")
        binding = ActivityRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Trimming followed by takeIf turns an extra of "  " into null, so a whitespace-only name
        // starts a new enrolment rather than an update.
        updateUserName =
            intent.getStringExtra(EXTRA_UPDATE_USER_NAME)?.trim()?.takeIf { it.isNotEmpty() }

        // The listener must be set before startEnroll so that the first enrolment callbacks reach
        // it.
        JXPalmStandaloneTool.getPalmInstance().setEnrollListener(listener)
        JXPalmStandaloneTool.getPalmInstance().startEnroll()
        // Capture frames go to mCaptureListener, separately from the enrolment callbacks that
        // listener receives.
        JXPalmStandaloneTool.getPalmInstance().startCapture(mCaptureListener)
        binding.ivBack.setOnClickListener {
            finish()
        }
        if (MainActivity.isMonocular) {
            binding.surfaceViewRgb.visibility = View.GONE
        }
        val locale = Locale.getDefault()
        language = locale.language
        // Read after the enrolment has started, so a callback that arrives before this line
        // compares against the initial 60.
        matchScoreThreshold = loadMatchScoreThreshold()
        initView()
    }

    /**
     * Reads the stored threshold with MainActivity's default and clamps it to 0..100, so a stored
     * 150 becomes 100.
     */
    private fun loadMatchScoreThreshold(): Int {
        return getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)
            .getInt(MainActivity.KEY_MATCH_SCORE_THRESHOLD, MainActivity.DEFAULT_MATCH_SCORE_THRESHOLD)
            .coerceIn(0, MainActivity.MAX_MATCH_SCORE_THRESHOLD)
    }

    /**
     * Draws one frame into a TextureView by locking its canvas, stretching the bitmap to the view,
     * and posting the result.
     */
    private fun doDraw(surfaceView: TextureView, bitmap: Bitmap) {
        var canvas: Canvas? = null
        try {
            // lockCanvas can fail or return null; the failure is logged, and the later drawBitmap
            // is skipped through the safe call.
            canvas = surfaceView.lockCanvas()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Set up paint for drawing
        val painter = Paint()
        painter.style = Paint.Style.FILL
        painter.isAntiAlias = true // Enable anti-aliasing
        painter.isFilterBitmap = true
        val dstWidth = surfaceView.width
        val dstHeight = surfaceView.height
        val bitmapWidth = bitmap.width
        val bitmapHeight = bitmap.height
        // Each axis is scaled on its own, so the bitmap fills the view without keeping its aspect
        // ratio. For example, a 320x240 frame in a 640x400 view gives ratios 2.0 and about 1.67.
        val destRatioX = dstWidth.toFloat() / bitmapWidth
        val destRatioY = dstHeight.toFloat() / bitmapHeight
        // The offsets centre the scaled bitmap. Because the ratios stretch it to the full view
        // size, they come out at zero apart from float rounding; in the 640x400 example, 640 -
        // 320*2.0 = 0.
        val dx = ((dstWidth - bitmapWidth * destRatioX) / 2).toInt()
        val dy = ((dstHeight - bitmapHeight * destRatioY) / 2).toInt()
        val matrix = Matrix()
        matrix.postScale(destRatioX, destRatioY)
        matrix.postTranslate(dx.toFloat(), dy.toFloat())
        val point = IntArray(8)
        // Maps the four corner points of palmRect into view coordinates with the same scale and
        // offset as the bitmap.
        for (i in 0..3) {
            point[i * 2] = (palmRect[i * 2] * destRatioX + dx).toInt()
            point[i * 2 + 1] = (palmRect[i * 2 + 1] * destRatioY + dy).toInt()
        }
        canvas?.drawBitmap(bitmap, matrix, painter)
        try {
            // Posting the canvas shows the frame on screen; any exception here is only logged.
            surfaceView.unlockCanvasAndPost(canvas!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Plays the voice clip for a tip code, choosing the Chinese clip when the language is "zh" and
     * the English clip otherwise. A code not listed here plays nothing.
     */
    fun play(capTip: Int) {
        if (capTip == PV_TIP_INPUT_PALM) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.put.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.pu_in_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_MOVE_FARAWAY) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.faraway.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.faraway_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_MOVE_CLOSER) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.closer.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.closer_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_INVALID_BRIGHT) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.closer.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.closer_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_KEEP_PALM_STABLE) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.stable.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.stable_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_KEEP_PALM_DIRECTION) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.direction.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.direction_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_MOVE_PALM_DOWN) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.down.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.down_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_MOVE_PALM_UP) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.up.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.up_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_MOVE_PALM_LEFT) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.left.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.left_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_MOVE_PALM_RIGHT) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.right.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.right_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_CAP_SUCCESS) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.cap_success.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.cap_success_en.toString()), 1f, null)
            }
        } else if (capTip == PV_TIP_ENROLL_FINISH) {
            if (language == "zh") {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.finish.toString()), 1f, null)
            } else {
                AudioPlay.getInstance()
                    .play(UriUtils.res2Uri(R.raw.finish_en.toString()), 1f, null)
            }
        }
    }

    /**Collection prompt text*/
    fun getTip(capTip: Int): String {
        Log.d(TAG, "tip $capTip")
        if (capTip == PV_TIP_INPUT_PALM) {
            return getString(R.string.activity_tip0)
        } else if (capTip == PV_TIP_MOVE_FARAWAY) {
            return getString(R.string.activity_tip1)
        } else if (capTip == PV_TIP_MOVE_CLOSER) {
            return getString(R.string.activity_tip2)
        } else if (capTip == PV_TIP_INVALID_BRIGHT) {
            return getString(R.string.activity_tip3)
        } else if (capTip == PV_TIP_KEEP_PALM_STABLE) {
            return getString(R.string.activity_tip4)
        } else if (capTip == PV_TIP_KEEP_PALM_DIRECTION) {
            return getString(R.string.activity_tip5)
        } else if (capTip == PV_TIP_MOVE_PALM_DOWN) {
            return getString(R.string.activity_tip6)
        } else if (capTip == PV_TIP_MOVE_PALM_UP) {
            return getString(R.string.activity_tip7)
        } else if (capTip == PV_TIP_MOVE_PALM_LEFT) {
            return getString(R.string.activity_tip8)
        } else if (capTip == PV_TIP_MOVE_PALM_RIGHT) {
            return getString(R.string.activity_tip9)
        } else if (capTip == PV_TIP_CAP_SUCCESS) {
            return getString(R.string.activity_tip10)
        } else if (capTip == PV_TIP_ENROLL_FINISH) {
            return getString(R.string.activity_tip11)
        }
        return ""
    }

    fun showTip(tipText: String) {
        // Enrolment callbacks may arrive off the UI thread, so the label is updated through
        // runOnUiThread.
        runOnUiThread { binding.tvTip.text = tipText }
    }


    /**Initialize collection progress view*/
    private fun initView() {
        // Adds the cells with zero width and weight 1, so they share the container's width
        // equally.
        for (i in 0..<COLLECT_TIMES) {
            val itemLayout = View.inflate(this, R.layout.item_finger_input_progress, null)
            val itemDesc = itemLayout.findViewById<TextView>(R.id.tv_finger_input_progress_item_desc)
            itemDesc.text = (i + 1).toString()
            val paramItem =
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            binding.llInputPalmProgressContainer.addView(itemLayout, paramItem)
        }
    }



    /**
     * Asks for the user's name once a feature is ready, then stores the feature and closes the
     * screen; cancelling resumes enrolment instead.
     */
    private fun showNameDialog(feature: ByteArray, bitmap: Bitmap) {
        Log.e(TAG, " showNameDialog ")
        // No tip constant is 0, so getTip returns an empty string here and the tip label is
        // cleared.
        showTip(getTip(0))
        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_person, null)
        dialog.setView(view)
        dialog.setOnCancelListener { }
        val edtName = view.findViewById<EditText>(R.id.edtUser)
        val updateUser = updateUserName
        // In update mode the name is fixed to the user being updated and cannot be edited.
        if (updateUser != null) {
            view.findViewById<TextView>(R.id.tvTitle)
                .setText(R.string.dialog_person_update_palm)
            edtName.setText(updateUser)
            edtName.isEnabled = false
        }
        val tvDone = view.findViewById<TextView>(R.id.tvConfirm)
        val tvCancel = view.findViewById<TextView>(R.id.tvCancel)
        tvDone.setOnClickListener(View.OnClickListener {
            val name = edtName.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, R.string.register_name_empty, Toast.LENGTH_LONG).show()
                return@OnClickListener
            }
            // The duplicate-name check runs only for new enrolments. In update mode the existing
            // row is replaced, not rejected.
            if (updateUserName == null && UserSvc.existsByName(name)) {
                Toast.makeText(this, R.string.register_name_duplicate, Toast.LENGTH_LONG).show()
                return@OnClickListener
            }
            // The database, template and file writes run on the IO dispatcher, off the UI thread;
            // confirm is disabled meanwhile so the name is saved once.
            tvDone.isEnabled = false
            // The work runs in a child coroutine on the IO dispatcher inside lifecycleScope, which
            // is cancelled when the activity is destroyed.
            lifecycleScope.launch {
                launch(Dispatchers.IO) {
                    // In update mode, the old template and user row are deleted before the new
                    // ones are written, so the name holds a single entry.
                    if (updateUserName != null) {
                        JXPalmStandaloneTool.getPalmInstance()
                            .delPalmByUserId(MainActivity.DEFAULT_GROUP, name)
                        UserSvc.deleteByName(name)
                    }
                    UserSvc.save(name, feature)
                    // The template is added to the same default group that palmMatch searches, so
                    // later enrolments detect this palm.
                    val addPalm = JXPalmStandaloneTool.getPalmInstance().addPalm(
                        MainActivity.DEFAULT_GROUP, name, 0, feature
                    )
                    Log.d(TAG, "addPalm $addPalm")
                    // Save the palm snapshot
                    saveSnapshot(bitmap, name)
                    dialog.dismiss()
                    // The toast and finish need the main thread, while this coroutine runs on IO.
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity,
                            R.string.register_enroll_success,
                            Toast.LENGTH_LONG).show()
                        finish()
                    }
                }
            }
        })
        tvCancel.setOnClickListener {
            // Resets the gate and restarts enrolment so that the next finished capture can open a
            // new name dialog.
            isEnroll = true
            JXPalmStandaloneTool.getPalmInstance().startEnroll()
            dialog.dismiss()
        }
        dialog.show()
        DialogUtils.setDialogWidth(
            dialog,
            resources.getDimension(R.dimen.dialog_width).toInt(),
            resources.getDimension(R.dimen.dialog_height).toInt()
        )
    }

    /**
     * Tells the user the palm already belongs to userName. The user can either re-enrol as an
     * update of that user or leave the screen.
     */
    private fun showPalmAlreadyEnrolledDialog(userName: String) {
        // Skipped while the activity is closing or while a dialog is already showing, because
        // repeated match callbacks would otherwise stack dialogs.
        if (isFinishing || isDestroyed || palmAlreadyEnrolledDialog?.isShowing == true) return

        val dialog = AlertDialog.Builder(this).create()
        val view = layoutInflater.inflate(R.layout.dialog_person, null)
        dialog.setView(view)
        // Not cancellable, so the user must choose one of the two buttons.
        dialog.setCancelable(false)

        view.findViewById<TextView>(R.id.tvTitle)
            .setText(R.string.register_palm_already_enrolled)
        val edtUser = view.findViewById<EditText>(R.id.edtUser)
        edtUser.setText(userName)
        edtUser.isEnabled = false

        val tvChangePalm = view.findViewById<TextView>(R.id.tvConfirm)
        val tvReturn = view.findViewById<TextView>(R.id.tvCancel)
        tvChangePalm.setText(R.string.register_change_palm)
        tvReturn.setText(R.string.register_return)

        // Switches to update mode for the matched user. isEnroll is still true, because the match
        // branch returns before clearing it, so the next finished capture opens the name dialog.
        // That capture may match this same user without being blocked.
        tvChangePalm.setOnClickListener {
            updateUserName = userName
            dialog.dismiss()
            JXPalmStandaloneTool.getPalmInstance().startEnroll()
        }
        tvReturn.setOnClickListener {
            dialog.dismiss()
            finish()
        }
        dialog.setOnDismissListener {
            // The identity check keeps a dismissed older dialog from clearing the reference to a
            // newer one.
            if (palmAlreadyEnrolledDialog === dialog) {
                palmAlreadyEnrolledDialog = null
            }
        }
        palmAlreadyEnrolledDialog = dialog
        dialog.show()
        DialogUtils.setDialogWidth(
            dialog,
            resources.getDimension(R.dimen.dialog_width).toInt(),
            resources.getDimension(R.dimen.dialog_height).toInt()
        )
    }

    private val mCaptureListener = object : JXPalmCaptureThread.PalmCaptureListener {
        override fun onDistance(distance: Int) {}
        // Only code 0 draws. Both images are unwrapped with !!, the vein frame is drawn when its
        // bitmap converts, and the print frame is drawn on the second view.
        override fun onCapture(code: Int, vein: JXImage?, print: JXImage?) {
            Log.e("onCapture", "code $code")
            if (code == 0) {
                val veinBitmap = vein!!.toBitmap()
                val printBitmap = print!!.toBitmap()
                if (veinBitmap != null) {
                    doDraw(binding.surfaceView.textureView, veinBitmap)
                }
                doDraw(binding.surfaceViewRgb.textureView, printBitmap!!)
            }
        }
    }
    /**
     * Eight ints holding four x,y corner pairs; doDraw reads them to map corners into view space.
     */
    private val palmRect = IntArray(8)
    val listener: JXPalmEnrollListener = object : JXPalmEnrollListener {
        override fun onEnroll(code: Int, tip: Int, jxpalmFeature: JXPalmFeature?, imagePalm: JXImage?) {
            Log.d(TAG, "onEnroll code $code $tip ")
            when (code) {
                // These two codes schedule startEnroll again after 1000 ms on the main handler. No
                // tip is shown and the gate does not change.
                101, 103 -> {
                    runOnUiThread {
                        handlerEnroll.postDelayed(
                            {
                                JXPalmStandaloneTool.getPalmInstance().startEnroll()
                            }, 1000
                        )
                    }
                }

                0 -> {
                    Log.d(TAG, " handType " + jxpalmFeature?.handType)
                    // The finished feature is matched against the default group before anything is
                    // saved, to detect a palm that is already enrolled.
                    val jxPalmMatch: JXPalmMatchResult =
                        JXPalmStandaloneTool.getPalmInstance()
                            .palmMatch(MainActivity.DEFAULT_GROUP, jxpalmFeature?.feature)
                    val printScore = jxPalmMatch.printScore
                    val veinScore = jxPalmMatch.veinScore
                    Log.e(TAG, "printScore $printScore veinScore=$veinScore")
                    val matchedUserName = jxPalmMatch.userId
                    // In update mode, matching the user being updated is expected. For example,
                    // with updateUserName "Ann", a match on "Ann" scoring 90 continues to the name
                    // dialog.
                    val isCurrentUpdateUser = updateUserName != null && matchedUserName == updateUserName
                    // Either score alone reaching the threshold counts as an existing enrolment.
                    // With the default threshold of 65, printScore 65 and veinScore 10 is already a
                    // match.
                    if (veinScore >= matchScoreThreshold || printScore >= matchScoreThreshold) {
                        if (!isCurrentUpdateUser) {
                            runOnUiThread {
                                // A null matched id is shown as an empty name.
                                showPalmAlreadyEnrolledDialog(matchedUserName ?: "")
                            }
                            return
                        }
                    }
                    // Only the first finished capture after the gate opens shows the name dialog;
                    // later ones are ignored until cancel or change-palm resets it.
                    if (isEnroll) {
                        isEnroll = false
                        Log.d(TAG, "palmMatch $tip")
                        runOnUiThread {
                            // The feature and the snapshot are unwrapped on the UI thread and
                            // passed to the dialog, which saves them on confirm.
                            val feature = jxpalmFeature!!.feature
                            val snapshot = imagePalm!!.toBitmap()
                            showNameDialog(feature, snapshot)
                        }
                    }
                }

                else -> {
                    // Every tip updates the text, but a clip plays only when the tip differs from
                    // the last one. Tips 3, 3, 5 play two clips.
                    showTip(getTip(tip))
                    if (tip != currentPlayingTip) {
                        play(tip)
                        currentPlayingTip = tip
                    }
                }
            }
        }
    }
    override fun onDestroy() {
        // Pending restarts are removed first so that none of them calls startEnroll after
        // cancelEnroll has stopped enrolment.
        handlerEnroll.removeCallbacksAndMessages(null)
        palmAlreadyEnrolledDialog?.dismiss()
        palmAlreadyEnrolledDialog = null
        super.onDestroy()
        JXPalmStandaloneTool.getPalmInstance().cancelEnroll()
    }

    /**
     * Writes the snapshot as a JPEG under the app's external files folder palmReg, and returns its
     * path, or null when there is no bitmap or the save fails.
     */
    private fun saveSnapshot(snapshot: Bitmap?, name: String): String? {
        if (snapshot == null) {
            Log.d(TAG, "snapshot  null")
            return null
        }
        // getExternalFilesDir can return null, in which case string concatenation gives the text
        // "null" as the start of the path.
        val path =
            App.instance.getExternalFilesDir(null)?.absolutePath + "/palmReg" + File.separator
        FileUtils.createOrExistsDir(path)
        // The millisecond suffix keeps repeated enrolments under the same name from overwriting
        // earlier snapshots.
        // A separator in the name is replaced, so the snapshot stays in the palmReg folder.
        val snapshotPath = path + File.separator + name.replace(File.separatorChar, '_') + "_" + System.currentTimeMillis() + ".jpg"
        Log.d(TAG, "snapshot  snapshotPath" + snapshotPath)
        val save = ImageUtils.save(snapshot, snapshotPath, Bitmap.CompressFormat.JPEG)
        return if (save) snapshotPath else null
    }
}
