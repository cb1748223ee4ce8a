package com.example.palmaardemo

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.example.palmaardemo.audio.UriUtils
import com.example.palmaardemo.db.UserSvc
import com.lorbelor.Standalone.JXPalmStandaloneTool
import com.lorbelor.palm.JXPalmFeature
import java.awt.image.BufferedImage
import java.security.Permission
import java.util.Random
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import palmstub.AppHost

/** A hand for the palm device stand-in: a gray pattern that differs with the seed. */
fun hand(seed: Long): BufferedImage {
    val random = Random(seed)
    val image = BufferedImage(120, 160, BufferedImage.TYPE_BYTE_GRAY)
    for (y in 0 until 160) for (x in 0 until 120) image.raster.setSample(x, y, 0, random.nextInt(256))
    return image
}

/** A device feature with the print unit of one and the vein unit of another. */
fun feature(print: ByteArray, vein: ByteArray) =
    JXPalmFeature().apply { feature = print.copyOfRange(0, 280) + vein.copyOfRange(280, 560) }

/** The sounds the app plays, as the URIs of the media players it creates. */
class Sounds {
    private val players = mutableListOf<ShadowMediaPlayer>()

    init {
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    fun played(rawId: Int) = players.any { it.sourceUri == UriUtils.res2Uri(rawId.toString()) }
}

fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

fun AlertDialog.text(id: Int) = findViewById<TextView>(id).text.toString()

fun AlertDialog.click(id: Int) = findViewById<View>(id).performClick()

fun AlertDialog.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

/** Starts the app as a new process finds it, with only these users stored; returns the main screen. */
fun launchWith(vararg users: Pair<String, ByteArray>): MainActivity {
    UserSvc.deleteDB()
    JXPalmStandaloneTool.getPalmInstance().clearPalm(MainActivity.DEFAULT_GROUP)
    users.forEach { (name, feature) -> UserSvc.save(name, feature) }
    return AppHost.launch() as MainActivity
}

/** Runs the block with System.exit refused: a step that ends the process throws SecurityException. */
fun refusingExit(block: () -> Unit) {
    System.setSecurityManager(object : SecurityManager() {
        override fun checkPermission(perm: Permission) {}

        override fun checkExit(status: Int) = throw SecurityException("exit $status")
    })
    try {
        block()
    } finally {
        System.setSecurityManager(null)
    }
}
