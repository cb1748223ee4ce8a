/*
 * Fills the user store through UserSvc.save with test palm records, and offers byte helpers for
 * palm feature files. The batch methods pick unique random eight-digit ids and run every save in
 * order on one new background thread. They count successes and failures and post the totals to a
 * main-thread Handler, so onComplete and the Toast wrappers can touch the UI. The file-mode batch
 * first loads template bytes from assets through readAssetFile and readInputStream, then reuses
 * those arrays as templates. The other helpers write a feature into app external storage or read
 * bytes from assets, content Uris or files.
 */
package styd.hardware.allin.utils

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.example.palmaardemo.db.UserSvc
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors
import kotlin.random.Random

object PalmTestDataHelper {

    private const val TAG = "PalmTestData"
    /**
     * Byte length of each random template that batchInsert produces.
     */
    private const val TEMPLATE_SIZE = 560

    /**
     * Bound to the main looper, so every onComplete callback posted through it runs on the UI
     * thread, whatever thread did the saves.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Returns at once while the saves run on a worker thread. With count zero no save happens and
     * onComplete gets (0, 0).
     */
    fun batchInsert(
        count: Int = 20000,
        onComplete: ((successCount: Int, failCount: Int) -> Unit)? = null
    ) {
        val userTypes = listOf("member", "staff")
        // Tracks only this call's ids, so an id may still match one saved by an earlier batch or
        // already in the store.
        val usedIds = mutableSetOf<String>()

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var successCount = 0
            var failCount = 0
            val startTime = System.currentTimeMillis()

            Log.d(TAG, "开始批量录入，总计 $count 条")

            repeat(count) { index ->
                val number = index + 1
                // Draw again until the id has not been used yet
                var userId: String
                do {
                    // The upper bound of nextInt is exclusive, so ids run from 10000000 to
                    // 99999999 and always have eight digits.
                    userId = Random.Default.nextInt(10_000_000, 100_000_000).toString()
                } while (!usedIds.add(userId))
                // The type is only logged; UserSvc.save receives just the id and the template.
                val userType = userTypes[Random.Default.nextInt(userTypes.size)]
                val template = Random.Default.nextBytes(TEMPLATE_SIZE)

                try {
                    UserSvc.save(userId, template)
                    successCount++
                    Log.d(TAG, "[$number/$count] userId=$userId, userType=$userType, 成功")
                } catch (e: Exception) {
                    // Any exception from save counts as one failure, and the loop goes on with the
                    // next record.
                    failCount++
                    Log.d(TAG, "[$number/$count] userId=$userId, userType=$userType, 失败: ${e.message}")
                }
            }

            val elapsed = System.currentTimeMillis() - startTime
            Log.d(
                TAG,
                "批量录入完成! 总计=$count, 成功=$successCount, 失败=$failCount, 耗时=${elapsed}ms"
            )

            // Posted rather than called directly, so the callback runs on the main thread instead
            // of the worker.
            handler.post {
                onComplete?.invoke(successCount, failCount)
            }
        }
        // The worker thread ends once the batch is done.
        executor.shutdown()
    }

    fun batchInsertWithToast(
        context: Context,
        count: Int = 20000,
        onComplete: ((successCount: Int, failCount: Int) -> Unit)? = null
    ) {
        // Toast.show needs the main thread, which the posted callback from batchInsert provides.
        batchInsert(count) { success, fail ->
            Toast.makeText(
                context,
                "录入完成: 成功$success, 失败$fail",
                Toast.LENGTH_LONG
            ).show()
            onComplete?.invoke(success, fail)
        }
    }

    fun batchInsertWithFile(
        context: Context,
        count: Int = 20000,
        onComplete: ((successCount: Int, failCount: Int) -> Unit)? = null
    ) {
        val featureAssetsPaths = listOf(
            "feature_bin/704676794794038_3694732983730280.palm",
            "feature_bin/3394529516912753_3695504400121940.palm"
        )

        val features = mutableListOf<ByteArray>()
        // Assets are read on the calling thread, before any worker thread starts.
        for (assetPath in featureAssetsPaths) {
            val bytes = readAssetFile(context, assetPath)
            if (bytes != null && bytes.isNotEmpty()) {
                features.add(bytes)
                Log.d(TAG, "特征文件读取成功: $assetPath, size=${bytes.size}")
            } else {
                Log.d(TAG, "特征文件读取失败或为空: $assetPath")
                // Nothing is inserted when any asset is missing or empty, and onComplete reports
                // the whole count as failed.
                handler.post {
                    onComplete?.invoke(0, count)
                }
                return
            }
        }

        val userTypes = listOf("member", "staff")
        val usedIds = mutableSetOf<String>()

        val executor = Executors.newSingleThreadExecutor()
        executor.execute {
            var successCount = 0
            var failCount = 0
            val startTime = System.currentTimeMillis()

            Log.d(TAG, "开始批量录入(文件模式)，总计 $count 条")

            repeat(count) { index ->
                val number = index + 1
                // Draw again until the id has not been used yet
                var userId: String
                do {
                    userId = Random.Default.nextInt(10_000_000, 100_000_000).toString()
                } while (!usedIds.add(userId))
                val userType = userTypes[Random.Default.nextInt(userTypes.size)]
                // The loaded arrays themselves are handed to save, so the same ByteArray instances
                // go out again and again across records.
                val template = features[Random.Default.nextInt(features.size)]

                try {
                    UserSvc.save(userId, template)
                    successCount++
                    Log.d(TAG, "[$number/$count] userId=$userId, userType=$userType, 成功")
                } catch (e: Exception) {
                    failCount++
                    Log.d(TAG, "[$number/$count] userId=$userId, userType=$userType, 失败: ${e.message}")
                }
            }

            val elapsed = System.currentTimeMillis() - startTime
            Log.d(
                TAG,
                "批量录入完成(文件模式)! 总计=$count, 成功=$successCount, 失败=$failCount, 耗时=${elapsed}ms"
            )

            handler.post {
                onComplete?.invoke(successCount, failCount)
            }
        }
        // The worker thread ends once the batch is done.
        executor.shutdown()
    }

    fun saveFeatureToFile(
        context: Context,
        feature: ByteArray,
        fileName: String,
        directory: String = "palm_features"
    ): File? {
        return try {
            // The file goes under the app-specific external files directory, and an existing file
            // with the same name is overwritten.
            val saveDir = File(context.getExternalFilesDir(null), directory)
            if (!saveDir.exists()) {
                saveDir.mkdirs()
            }
            // A name such as "user1" becomes "user1.palm", while "user1.palm" stays as it is.
            val file = File(saveDir, if (fileName.endsWith(".palm")) fileName else "$fileName.palm")
            BufferedOutputStream(FileOutputStream(file)).use { fos ->
                fos.write(feature)
            }
            Log.d(TAG, "特征文件保存成功: ${file.absolutePath}, size=${feature.size}")
            file
        } catch (e: Exception) {
            Log.e(TAG, "保存特征文件失败: ${e.message}", e)
            // Any failure to create or write the file gives null instead of an exception.
            null
        }
    }

    fun readAssetFile(context: Context, fileName: String?): ByteArray? {
        try {
            // A null fileName throws NullPointerException here, which the IOException catch below
            // does not handle.
            context.assets.open(fileName!!).use { inputStream ->
                return readInputStream(inputStream)
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
    }

    fun readUriFile(context: Context, uri: Uri): ByteArray? {
        try {
            // Null comes back both when the resolver gives no stream and when reading throws
            // IOException; use closes the stream either way.
            return context.contentResolver.openInputStream(uri)?.use { inputStream ->
                readInputStream(inputStream)
            }
        } catch (e: IOException) {
            Log.e(TAG, "读取特征文件失败: $uri", e)
            return null
        }
    }

    private fun readInputStream(input: InputStream): ByteArray {
        return ByteArrayOutputStream().use { buffer ->
            val data = ByteArray(4096)
            var read: Int
            // read returns -1 at end of stream, and each chunk of at most 4096 bytes is appended.
            // A 10000-byte stream can arrive as 4096, 4096 and 1808 bytes.
            while (input.read(data).also { read = it } != -1) {
                buffer.write(data, 0, read)
            }
            buffer.toByteArray()
        }
    }

    fun batchInsertWithFileAndToast(
        context: Context,
        count: Int = 20000,
        onComplete: ((successCount: Int, failCount: Int) -> Unit)? = null
    ) {
        // The Toast is safe to show here because batchInsertWithFile posts this callback to the
        // main thread, even on the early asset-failure path.
        batchInsertWithFile(context, count) { success, fail ->
            Toast.makeText(
                context,
                "录入完成: 成功$success, 失败$fail",
                Toast.LENGTH_LONG
            ).show()
            onComplete?.invoke(success, fail)
        }
    }

    private fun readFileToByteArray(file: File): ByteArray {
        // Presizes the buffer to the file length, capped at Int.MAX_VALUE and raised to at least 8
        // KiB. A 100-byte file gets 8192, and a 20000-byte file gets 20000.
        return BufferedInputStream(FileInputStream(file)).use { input ->
            val buffer = ByteArrayOutputStream(
                (if (file.length() > Int.MAX_VALUE) Int.MAX_VALUE else file.length().toInt())
                    .coerceAtLeast(8 * 1024)
            )
            val tmp = ByteArray(8 * 1024)
            while (true) {
                val read = input.read(tmp)
                // A negative count marks end of file.
                if (read < 0) break
                buffer.write(tmp, 0, read)
            }
            buffer.toByteArray()
        }
    }
}
