/*
 * Runs the main screen of a palm-vein recognition demo. It starts the palm engine's capture loop,
 * draws each captured vein image and colour image onto two TextureViews, and matches palms against
 * the DEFAULT_GROUP group, showing a success or failure panel with a sound and an LED colour. It
 * also imports .bin feature files, one at a time or from a whole folder tree, into both UserSvc
 * and the engine group, and offers dialogs for the score threshold, the person list and an app
 * reset. The volatile isIdentification flag is shared by the engine callbacks, the coroutines and
 * the UI actions: imports, deletions and result displays clear it so that onMatch ignores frames
 * until it is set again.
 */
package com.example.palmaardemo

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.AppUtils
import com.example.PalmDemoBuiltIn960.R
import com.example.PalmDemoBuiltIn960.databinding.ActivityMainBinding
import com.example.palmaardemo.audio.AudioPlay
import com.example.palmaardemo.audio.UriUtils
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmCaptureThread
import com.lorbelor.Standalone.JXPalmMatchListener
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.device.android.JXAndroidStandaloneDevice
import com.lorbelor.device.android.JXRgbLedCompat
import com.lorbelor.palm.JXImage
import com.lorbelor.palm.JXPalmFeature
import java.util.Arrays
import java.util.Locale
import kotlin.math.min
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import styd.hardware.allin.utils.PalmTestDataHelper

class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    private val TAG = MainActivity::class.java.name

    companion object {
        /**
         * When true, onCreate hides the RGB preview. As a constant false, that branch never runs.
         */
        val isMonocular = false
        /**
         * The engine group name used by every addPalm, palmMatch, palmCount, delPalmByUserId and
         * clearPalm call in this class.
         */
        val DEFAULT_GROUP = "PALM_VEIN"
        const val PREFS_NAME = "main_settings"
        const val KEY_MATCH_SCORE_THRESHOLD = "match_score_threshold"
        /**
         * Both printScore and veinScore must reach the threshold. It is clamped to
         * 0..MAX_MATCH_SCORE_THRESHOLD when loaded and when saved.
         */
        const val DEFAULT_MATCH_SCORE_THRESHOLD = 65
        const val MAX_MATCH_SCORE_THRESHOLD = 100
    }

    /**
     * Gate for onMatch. It is written from the UI thread and from coroutines and read in the match
     * callback, so it is volatile to make each write visible across threads.
     */
    @Volatile
    var isIdentification = true
    var language = ""
    private var matchScoreThreshold = DEFAULT_MATCH_SCORE_THRESHOLD
    /**
     * Counts consecutive failed matches. It is reset to 0 on a success, and again when the failure
     * panel hides after the eleventh failure.
     */
    @Volatile
    var num = 0


    /**
     * The callback receives null when the picker is cancelled, so nothing is imported in that
     * case.
     */
    private val importFeatureLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { importFeatureFile(it) }
    }
    /**
     * Returns a tree URI that collectBinFiles walks recursively through DocumentsContract.
     */
    private val importFeatureFolderLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        uri?.let { importFeatureFolder(it) }
    }

    /**
     * Filled in onCreate from Resources.getSystem(), so these hold the whole display size rather
     * than values from this activity's resources.
     */
    var screenWidth = 0
    var screenHeight = 0

    /**
     * Smallest-width limit in dp used by isTablet.
     */
    val TABLET_MIN_WIDTH_DP = 600f
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Phones are locked to portrait. Tablets keep the default orientation behaviour.
        if (!isTablet(this)) {
            requestedOrientation= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        val curLocale = Locale.getDefault()

        // The language code decides which sound is played: "zh" selects the Chinese success and
        // failure clips, and any other code selects the _en clips.
        language = curLocale.language

        // Loaded before capture starts, so the first onMatch already uses the stored threshold.
        matchScoreThreshold = loadMatchScoreThreshold()
        binding.btEntry.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        binding.btImportFeature.setOnClickListener {
            // Only the MIME filter is applied here. importFeatureFile still rejects any name that
            // does not end in .bin.
            importFeatureLauncher.launch(arrayOf("application/octet-stream"))
        }
        binding.btBatchImportFeature.setOnClickListener {
            // null means the folder picker opens with no initial location.
            importFeatureFolderLauncher.launch(null)
        }
        binding.btClear.setOnClickListener {
            showAppInitDialog()

        }
        // The binding property is nullable, so this button exists only in some layout variants.
        // Pausing stops capture, detaches the match listener and sets the device control state to
        // 0; Start reverses this with state 1.
        binding.btPause?.setOnClickListener {
            JXPalmStandaloneTool.getPalmInstance().stopCapture()
            JXPalmStandaloneTool.getPalmInstance().setMatchListener(null)

            (JXPalmStandaloneTool.getPalmInstance().getPalmDevice() as JXAndroidStandaloneDevice).setCtlState(0)
        }
        binding.btStart?.setOnClickListener {
            startPalm()
            (JXPalmStandaloneTool.getPalmInstance().getPalmDevice() as JXAndroidStandaloneDevice).setCtlState(1)
        }

        binding.btScoreSetting.setOnClickListener {
            showMatchScoreThresholdDialog()
        }

        binding.btPersonManage.setOnClickListener {
            showPersonManageDialog()
        }

        startPalm()
        if (isMonocular) {
            binding.surfaceViewRgb.visibility = View.GONE
        }
        // These figures are only stored here. Dialog sizing reads the activity's own display
        // metrics instead.
        screenWidth = Resources.getSystem().displayMetrics.widthPixels
        screenHeight = Resources.getSystem().displayMetrics.heightPixels
        Log.d(TAG, "deviceSerialNumber " + JXPalmStandaloneTool.getPalmInstance().getDeviceSerial())
        Log.d(TAG, "addPalm " + JXPalmStandaloneTool.getPalmInstance().palmCount(DEFAULT_GROUP))

        refreshPalmCount()
    }

    /**
     * Takes the user name from the file name: "alice.bin" becomes "alice", while " .bin" trims to
     * "" and is rejected. dropLast(4) removes exactly ".bin" because the endsWith check has
     * already passed. Duplicate names are refused before any file I/O. During the import
     * isIdentification is false, so matching pauses. The finally block restores the flag after
     * success, failure, return@launch or an exception.
     */
    private fun importFeatureFile(uri: Uri) {
        val selectedFileName = getSelectedFileName(uri)

        if (selectedFileName == null || !selectedFileName.endsWith(".bin", ignoreCase = true)) {
            Toast.makeText(this, R.string.main_import_feature_bin_only, Toast.LENGTH_SHORT).show()
            return
        }

        val userName = selectedFileName.dropLast(4).trim()
        if (userName.isEmpty()) {
            Toast.makeText(this, R.string.main_import_feature_invalid_name, Toast.LENGTH_SHORT).show()
            return
        }

        if (UserSvc.existsByName(userName)) {
            Toast.makeText(this, getString(R.string.main_import_feature_duplicate, userName), Toast.LENGTH_SHORT).show()
            return
        }

        lifecycleScope.launch {
            isIdentification = false
            try {
                // Reading the file, the UserSvc write and addPalm run on the IO dispatcher. The
                // toasts and refreshPalmCount run back on the main thread after withContext
                // returns.
                val imported = withContext(Dispatchers.IO) {
                    importFeature(userName, uri)
                }
                if (!imported) {
                    Toast.makeText(this@MainActivity, R.string.main_import_feature_read_failed, Toast.LENGTH_SHORT).show()
                    return@launch
                }

                refreshPalmCount()
                Toast.makeText(
                    this@MainActivity,
                    getString(R.string.main_import_feature_success, userName),
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                Log.e(TAG, "import feature failed: $uri", e)
                Toast.makeText(this@MainActivity, R.string.main_import_feature_read_failed, Toast.LENGTH_SHORT).show()
            } finally {
                isIdentification = true
            }
        }
    }

    /**
     * Imports every .bin file found under the chosen tree. An empty name counts as failed, an
     * existing name counts as skipped, and an engine refusal or an exception counts as failed. A
     * failure in one file does not stop the loop. Example: five files, of which three are new, one
     * name already exists and one is named ".bin", give 3 succeeded, 1 skipped and 1 failed. When
     * no .bin file is found, only the empty-folder toast is shown and the palm count is not
     * refreshed.
     */
    private fun importFeatureFolder(treeUri: Uri) {
        lifecycleScope.launch {
            isIdentification = false
            try {
                val importResult = withContext(Dispatchers.IO) {
                    val featureFiles = getBinFilesFromFolder(treeUri)
                    if (featureFiles.isEmpty()) {
                        BatchImportResult()
                    } else {
                        var successCount = 0
                        var skippedCount = 0
                        var failedCount = 0

                        featureFiles.forEach { featureFile ->
                            val userName = featureFile.name.dropLast(4).trim()
                            if (userName.isEmpty()) {
                                failedCount++
                                return@forEach
                            }

                            if (UserSvc.existsByName(userName)) {
                                skippedCount++
                                return@forEach
                            }

                            try {
                                if (importFeature(userName, featureFile.uri)) {
                                    successCount++
                                } else {
                                    failedCount++
                                }
                            } catch (e: Exception) {
                                failedCount++
                                Log.e(TAG, "batch import feature failed: ${featureFile.uri}", e)
                            }
                        }

                        // totalCount includes every file found, so it equals successCount +
                        // skippedCount + failedCount.
                        BatchImportResult(
                            totalCount = featureFiles.size,
                            successCount = successCount,
                            skippedCount = skippedCount,
                            failedCount = failedCount
                        )
                    }
                }

                if (importResult.totalCount == 0) {
                    Toast.makeText(
                        this@MainActivity,
                        R.string.main_batch_import_feature_empty,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@launch
                }

                refreshPalmCount()
                Toast.makeText(
                    this@MainActivity,
                    getString(
                        R.string.main_batch_import_feature_result,
                        importResult.successCount,
                        importResult.skippedCount,
                        importResult.failedCount
                    ),
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                Log.e(TAG, "batch import feature folder failed: $treeUri", e)
                Toast.makeText(this@MainActivity, R.string.main_batch_import_feature_failed, Toast.LENGTH_SHORT).show()
            } finally {
                isIdentification = true
            }
        }
    }

    /**
     * Returns false when the file cannot be read or is empty, so nothing is stored in that case.
     */
    private fun importFeature(name: String, uri: Uri): Boolean {
        val feature = PalmTestDataHelper.readUriFile(this, uri)?.takeIf { it.isNotEmpty() }
            ?: return false

        // The feature is stored in UserSvc before it is added to the engine group. A feature the
        // engine refuses is taken out of UserSvc again and the import counts as failed.
        UserSvc.save(name, feature)
        // The return value 0 is treated as accepted. Any other value undoes the UserSvc save
        // below.
        val retVal = JXPalmStandaloneTool.getPalmInstance().addPalm(DEFAULT_GROUP, name, 0, feature)
        Log.d(TAG, "import feature addPalm=$retVal, name=$name, size=${feature.size}")
        if (retVal != 0) {
            UserSvc.deleteByName(name)
            return false
        }
        return true
    }

    /**
     * Holds a .bin file's display name, which becomes the user name, and its document URI inside
     * the picked tree.
     */
    private data class ImportFile(
        val name: String,
        val uri: Uri
    )

    /**
     * The all-zero defaults stand for a folder with no .bin files.
     */
    private data class BatchImportResult(
        val totalCount: Int = 0,
        val successCount: Int = 0,
        val skippedCount: Int = 0,
        val failedCount: Int = 0
    )

    /**
     * Starts the depth-first walk at the tree's root document. Files are listed in provider order,
     * and a subfolder's files appear at the position of that subfolder.
     */
    private fun getBinFilesFromFolder(treeUri: Uri): List<ImportFile> {
        val files = mutableListOf<ImportFile>()
        val rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
        collectBinFiles(treeUri, rootDocumentId, files)
        return files
    }

    /**
     * Queries the children of one document. All rows are copied into a list first, so the cursor
     * is closed before the recursive queries for subfolders start. A null cursor means no
     * children. Directories are descended into. Other entries are kept only if their display name
     * ends in .bin, ignoring case; everything else is skipped.
     */
    private fun collectBinFiles(
        treeUri: Uri,
        parentDocumentId: String,
        files: MutableList<ImportFile>
    ) {
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocumentId)
        val projection = arrayOf(
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_MIME_TYPE
        )

        val children = mutableListOf<FolderDocument>()
        contentResolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            val documentIdIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
            val displayNameIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)
            val mimeTypeIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_MIME_TYPE)

            while (cursor.moveToNext()) {
                children.add(
                    FolderDocument(
                        documentId = cursor.getString(documentIdIndex),
                        name = cursor.getString(displayNameIndex),
                        mimeType = cursor.getString(mimeTypeIndex)
                    )
                )
            }
        }

        for (child in children) {
            when {
                child.mimeType == DocumentsContract.Document.MIME_TYPE_DIR -> {
                    collectBinFiles(treeUri, child.documentId, files)
                }
                child.name.endsWith(".bin", ignoreCase = true) -> {
                    files.add(
                        ImportFile(
                            name = child.name,
                            uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, child.documentId)
                        )
                    )
                }
            }
        }
    }

    /**
     * Prefers the provider's DISPLAY_NAME. If the row or the column is missing, it falls back to
     * the text after the last '/' in the URI's last path segment, so a segment "feat/alice.bin"
     * yields "alice.bin". It returns null only when that segment is null too.
     */
    private fun getSelectedFileName(uri: Uri): String? {
        contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
                if (nameIndex >= 0) {
                    return cursor.getString(nameIndex)
                }
            }
        }
        return uri.lastPathSegment?.substringAfterLast('/')
    }

    /**
     * One row from the child-documents query in collectBinFiles.
     */
    private data class FolderDocument(
        val documentId: String,
        val name: String,
        val mimeType: String
    )

    /**
     * The match listener is set before capture starts, so results from the first frames reach it.
     * onResume and the Start button call this again to re-attach the listener after onPause or
     * Pause removed it.
     */
    private fun startPalm() {
        JXPalmStandaloneTool.getPalmInstance().setMatchListener(matchListener)
        JXPalmStandaloneTool.getPalmInstance().startCapture(captureListener)
    }

    /**
     * onDistance is ignored. onCapture draws the vein image on surfaceView and the print image on
     * surfaceViewRgb; the code value is only logged, and the images are drawn whatever it is.
     */
    val captureListener = object : JXPalmCaptureThread.PalmCaptureListener {

        override fun onDistance(distance: Int) {
        }

        override fun onCapture(code: Int, vein: JXImage?, print: JXImage?) {
            Log.d(TAG, "onCapture  " + code)

            val veinBitmap = vein!!.toBitmap()
            val printBitmap = print!!.toBitmap()
            //绘制手掌静脉
            veinBitmap?.let {
                doDraw(binding.surfaceView.getTextureView(), it)
            }
            //绘制rgb图像
            printBitmap?.let {
                doDraw(binding.surfaceViewRgb.getTextureView(),it)
            }
        }

    }

    /**
     * 判断设备是否是平板
     */
    fun isTablet(context: Context): Boolean {
        val dm = context.resources.displayMetrics
        // Converts pixels to dp and compares the smaller side with 600. For example, 1200x1920 px
        // at density 2 gives 600 dp and counts as a tablet, while 1080x2340 at density 2.75 gives
        // about 393 dp and counts as a phone.
        val x: Float = dm.widthPixels.toFloat() / dm.density
        val y: Float = dm.heightPixels.toFloat() / dm.density
        //以dp为单位的最小宽度
        val smallestWidthDp = min(x, y)
        Log.d(TAG, "smallestWidthDp $smallestWidthDp")
        return smallestWidthDp >= TABLET_MIN_WIDTH_DP
    }

    /**
     * Scales the bitmap on each axis separately so that it fills the view. For example, a 640x480
     * frame in a 1280x720 view gives scaleX 2.0 and scaleY 1.5, and both offsets come out as 0 up
     * to float rounding. If lockCanvas fails, canvas stays null and drawBitmap is skipped.
     */
    private fun doDraw(surfaceView: TextureView, bitmap: Bitmap) {
        var canvas: Canvas? = null
        try {
            canvas = surfaceView.lockCanvas()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val painter = Paint()
        //创建画笔
        painter.style = Paint.Style.FILL
        painter.isAntiAlias = true
        painter.isFilterBitmap = true
        val textureWidth = surfaceView.width
        val textureHeight = surfaceView.height

        val imageWidth = bitmap.width
        val imageHeight = bitmap.height
        //计算缩放和平移比例
        val scaleX = textureWidth.toFloat() / imageWidth
        val scaleY = textureHeight.toFloat() / imageHeight

        val offsetX = ((textureWidth - imageWidth * scaleX) / 2).toInt()
        val offsetY = ((textureHeight - imageHeight * scaleY) / 2).toInt()

        val matrix = Matrix()
        matrix.postScale(scaleX, scaleY)
        matrix.postTranslate(offsetX.toFloat(), offsetY.toFloat())
        //将手掌框坐标转换为TextureView上的坐标
        val pixels = IntArray(8)

        // palmRect holds four x,y pairs. Each pair is mapped with the same scale and offset as the
        // bitmap, so with the numbers above (100,50) becomes (200,75).
        for (i in 0..3) {
            pixels[2 * i] = (palmRect[2 * i] * scaleX + offsetX).toInt()
            pixels[2 * i + 1] = (palmRect[2 * i + 1] * scaleY + offsetY).toInt()
        }
        canvas?.drawBitmap(bitmap, matrix, painter) //按缩放矩阵绘制图像

        //将画的内容显示在TextureView中
        try {
            surfaceView.unlockCanvasAndPost(canvas!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Written by onDetected and read by doDraw. It holds the last detected palm points, or all
     * zeros when detection failed.
     */
    private val palmRect = IntArray(8)


    /**
     * Frames are matched only when code is 0 and isIdentification is true. A success needs both
     * scores to reach the threshold: with 65, vein 80 and print 70 pass and the panel shows 80,
     * while vein 90 and print 60 fail. Failures one to ten only log. The eleventh failure in a row
     * (num > 10) turns the LED red, shows the failure panel and plays the failure sound.
     */
    val matchListener = object : JXPalmMatchListener {


        override fun onMatch(code: Int, feature: JXPalmFeature?, jxImage: JXImage?) {
            Log.d(TAG, "onMatch  " + code)

            if (code == 0) {
                if (isIdentification){
                    Log.d(TAG, " handType ${feature?.handType}")

                    val matchResult =
                        JXPalmStandaloneTool.getPalmInstance().palmMatch(DEFAULT_GROUP, feature?.feature)
                    val id = matchResult.userId
                    Log.e(TAG, "retVal $matchResult id=$id")
                    val printScore = matchResult.printScore
                    val veinScore = matchResult.veinScore
                    Log.e(TAG, "printScore $printScore veinScore=$veinScore")
                    if (veinScore >= matchScoreThreshold && printScore >= matchScoreThreshold) {
                        num = 0
                        (JXPalmStandaloneTool.getPalmInstance().getPalmDevice() as JXAndroidStandaloneDevice).let {
                            JXRgbLedCompat.setLED(it,0, 255, 0)
                        }
                        // Cleared so that frames arriving while the success panel is shown are
                        // ignored until the delayed coroutine sets the flag again.
                        isIdentification = false
                        Log.d(TAG, "识别成功, 掌静脉ID:$id, 得分:$matchResult")
                        runOnUiThread {
                            binding.rlDetectResultSuccess.visibility = View.VISIBLE
                            binding.rlDetectResultFailure.visibility = View.GONE
                            // The displayed score is the higher of the two scores. The id shown is
                            // the userId returned by palmMatch, which for imports is the name
                            // passed to addPalm.
                            if (printScore>veinScore){
                                binding.tvUserName.text = "name:$id  score:$printScore"
                            }else{
                                binding.tvUserName.text = "name:$id  score:$veinScore"
                            }
                            if (language == "zh") {
                                AudioPlay.getInstance().play(
                                    UriUtils.res2Uri(R.raw.success.toString()),
                                    1f,
                                    null
                                )
                            } else {
                                AudioPlay.getInstance().play(
                                    UriUtils.res2Uri(R.raw.success_en.toString()),
                                    1f,
                                    null
                                )
                            }
                        }
                        // After 2000 ms identification resumes and the success panel hides. The
                        // LED colour is not changed here.
                        GlobalScope.launch {
                            delay(2000)
                            isIdentification = true
                            runOnUiThread {
                                binding.rlDetectResultSuccess.visibility = View.GONE
                            }
                        }
                    } else {
                        num ++
                        if (num > 10){
                            isIdentification = false
                            (JXPalmStandaloneTool.getPalmInstance().getPalmDevice() as JXAndroidStandaloneDevice).let {
                                JXRgbLedCompat.setLED(it,255, 0, 0)
                            }
                            runOnUiThread {
                                binding.rlDetectResultSuccess.visibility = View.GONE
                                binding.rlDetectResultFailure.visibility = View.VISIBLE
                                if (language == "zh") {
                                    AudioPlay.getInstance().play(
                                        UriUtils.res2Uri(R.raw.failed.toString()),
                                        1f,
                                        null
                                    )
                                } else {
                                    AudioPlay.getInstance().play(
                                        UriUtils.res2Uri(R.raw.failed_en.toString()),
                                        1f,
                                        null
                                    )
                                }
                            }
                            // Resets num together with the flag, so the next failure count starts
                            // again from zero after the panel hides.
                            GlobalScope.launch {
                                delay(2000)
                                isIdentification = true
                                num = 0
                                runOnUiThread {
                                    binding.rlDetectResultFailure.visibility = View.GONE
                                }
                            }
                        }
                        Log.d(TAG, "识别失败, 得分:$matchResult")
                    }
                    Log.d(TAG, "palmMatch  " + matchResult)
                }
            }
        }

        override fun onDetected(code: Int, rect: IntArray?, jxImage: JXImage?) {
            if (code == 0) {
                // Copies the detected points into palmRect. A nonzero code clears palmRect, so
                // doDraw maps zeros instead of stale points.
                System.arraycopy(rect!!, 0, palmRect, 0, rect.size)
            } else {
                Arrays.fill(palmRect, 0)
            }
            Log.d(TAG, "onDetected  " + code)
        }

        // Only logs. No decision in this class depends on the liveness value, and values above 0.6
        // are logged twice.
        override fun onLiveness(code: Int, liveness: Float) {
            if (liveness > 0.6) {
                Log.d(TAG, "onLiveness  " + code + " " + liveness)
            }
            Log.d(TAG, "onLiveness  " + code + " " + liveness)

        }
    }

    /**
     * Re-attaches the match listener that onPause removed. It also refreshes the count, which
     * picks up palms enrolled in RegisterActivity.
     */
    override fun onResume() {
        super.onResume()

        startPalm()
        refreshPalmCount()
    }


    /**
     * Only the match listener is detached, so capture and the onCapture drawing keep running while
     * the activity is paused.
     */
    override fun onPause() {
        JXPalmStandaloneTool.getPalmInstance().setMatchListener(null)

        super.onPause()
    }


    /**
     * Runs only on a real finish, not on a configuration change such as rotation. It empties the
     * engine group, stops capture and ends the process. The UserSvc data are not touched here.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) {
            JXPalmStandaloneTool.getPalmInstance().clearPalm(DEFAULT_GROUP)
            JXPalmStandaloneTool.getPalmInstance().stopCapture()
            exitProcess(0)
        }
    }

    /**
     * Confirm deletes the UserSvc database and relaunches the app through AppUtils. Cancel and
     * back-press only close the dialog.
     */
    private fun showAppInitDialog() {
        // 创建AlertDialog对象
        val dialog = AlertDialog.Builder(this)
        val appInitDialog = dialog.create()
        // 加载自定义对话框布局
        val dialogView = layoutInflater.inflate(R.layout.dialog_app_init, null)

        appInitDialog.setView(dialogView)

        appInitDialog.setOnCancelListener { }

        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        tvConfirm.setOnClickListener {
            appInitDialog.dismiss()
            UserSvc.deleteDB()
            AppUtils.relaunchApp(true)
        }
        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
            appInitDialog.dismiss()
        }
        appInitDialog.show()
        // Called after show(), so the width and height are applied to the dialog window that is
        // already shown.
        DialogUtils.setDialogWidth(
            appInitDialog,
            resources.getDimension(R.dimen.dialog_width).toInt(),
            resources.getDimension(R.dimen.dialog_height).toInt()
        )
    }

    /**
     * Text that is not an integer shows a toast and leaves the dialog open. Other values are
     * clamped before saving, so 150 becomes 100 and -5 becomes 0, and the toast shows the clamped
     * value. The new threshold applies to the next onMatch.
     */
    private fun showMatchScoreThresholdDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_score_threshold, null)
        dialog.setView(dialogView)
        dialog.setOnCancelListener { }

        val edtScoreThreshold = dialogView.findViewById<EditText>(R.id.edtScoreThreshold)
        edtScoreThreshold.setText(matchScoreThreshold.toString())
        edtScoreThreshold.setSelectAllOnFocus(true)

        val tvConfirm = dialogView.findViewById<TextView>(R.id.tvConfirm)
        tvConfirm.setOnClickListener {
            val scoreThreshold = edtScoreThreshold.text.toString().trim().toIntOrNull()
            if (scoreThreshold == null) {
                Toast.makeText(this, R.string.dialog_score_threshold_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            saveMatchScoreThreshold(scoreThreshold)
            Toast.makeText(
                this,
                getString(R.string.dialog_score_threshold_current) + matchScoreThreshold,
                Toast.LENGTH_SHORT
            ).show()
            dialog.dismiss()
        }

        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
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
     * Clamps the stored value as well, so a value outside 0..100 in the preferences cannot reach
     * the matcher.
     */
    private fun loadMatchScoreThreshold(): Int {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .getInt(KEY_MATCH_SCORE_THRESHOLD, DEFAULT_MATCH_SCORE_THRESHOLD)
            .coerceIn(0, MAX_MATCH_SCORE_THRESHOLD)
    }

    /**
     * The in-memory field is updated at once. apply() writes the preference asynchronously.
     */
    private fun saveMatchScoreThreshold(scoreThreshold: Int) {
        matchScoreThreshold = scoreThreshold.coerceIn(0, MAX_MATCH_SCORE_THRESHOLD)
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putInt(KEY_MATCH_SCORE_THRESHOLD, matchScoreThreshold)
            .apply()
    }

    /**
     * The local refresh() rebuilds one row per UserSvc name. Update closes the dialog and opens
     * RegisterActivity with the name as the "update_user_name" extra. Delete removes the name from
     * the engine group and then from UserSvc, refreshes the count and rebuilds the list; matching
     * pauses during the delete and is restored in finally.
     */
    private fun showPersonManageDialog() {
        val dialog = AlertDialog.Builder(this).create()
        val dialogView = layoutInflater.inflate(R.layout.dialog_person_manage, null)
        dialog.setView(dialogView)
        dialog.setOnCancelListener { }

        val llPersonContainer = dialogView.findViewById<LinearLayout>(R.id.llPersonContainer)
        val tvEmpty = dialogView.findViewById<TextView>(R.id.tvEmpty)
        val svPersonList = dialogView.findViewById<ScrollView>(R.id.svPersonList)
        adjustPersonManageListHeight(svPersonList)

        fun refresh() {
            val names = UserSvc.getNames()
            llPersonContainer.removeAllViews()
            tvEmpty.visibility = if (names.isEmpty()) View.VISIBLE else View.GONE

            names.forEach { name ->
                val itemView = layoutInflater.inflate(R.layout.item_person_manage, llPersonContainer, false)
                val tvPersonName = itemView.findViewById<TextView>(R.id.tvPersonName)
                val tvUpdatePalm = itemView.findViewById<TextView>(R.id.tvUpdatePalm)
                val tvDelete = itemView.findViewById<TextView>(R.id.tvDelete)

                tvPersonName.text = name
                tvUpdatePalm.setOnClickListener {
                    dialog.dismiss()
                    startActivity(
                        Intent(this, RegisterActivity::class.java)
                            .putExtra("update_user_name", name)
                    )
                }
                tvDelete.setOnClickListener {
                    isIdentification = false
                    try {
                        JXPalmStandaloneTool.getPalmInstance().delPalmByUserId(DEFAULT_GROUP, name)
                        UserSvc.deleteByName(name)
                        refreshPalmCount()
                        refresh()
                        Toast.makeText(
                            this,
                            getString(R.string.dialog_person_delete_success) + name,
                            Toast.LENGTH_SHORT
                        ).show()
                    } finally {
                        isIdentification = true
                    }
                }

                llPersonContainer.addView(itemView)
            }
        }

        refresh()

        val tvCancel = dialogView.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()
        DialogUtils.setDialogWidth(
            dialog,
            resources.getDimension(R.dimen.dialog_width).toInt(),
            0
        )
    }

    /**
     * The list may use 65% of the screen height minus the dialog's padding, gaps, field and title
     * sizes, but never less than one field height. For example, 2000 px gives 1300, and with 24,
     * 16, 48 and 20 px sizes the sum is 148, leaving 1152 px.
     */
    private fun adjustPersonManageListHeight(personList: ScrollView) {
        val screenHeight = resources.displayMetrics.heightPixels
        val maxDialogHeight = (screenHeight * 0.65f).toInt()
        val contentPadding =
            resources.getDimensionPixelSize(R.dimen.panel_padding) * 2 +
            resources.getDimensionPixelSize(R.dimen.dialog_field_gap) * 2 +
            resources.getDimensionPixelSize(R.dimen.dialog_field_height) +
            resources.getDimensionPixelSize(R.dimen.dialog_title_text_size)
        val listHeight = (maxDialogHeight - contentPadding)
            .coerceAtLeast(resources.getDimensionPixelSize(R.dimen.dialog_field_height))

        personList.layoutParams = personList.layoutParams.apply {
            height = listHeight
        }
    }

    /**
     * Shows the count stored in the engine group, not the number of UserSvc rows.
     */
    private fun refreshPalmCount() {
        val palmCount = JXPalmStandaloneTool.getPalmInstance().palmCount(DEFAULT_GROUP)
        binding.tvPalmNum.text = getString(R.string.main_person_count) + palmCount
    }
}
