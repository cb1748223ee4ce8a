package com.example.palmaardemo

import android.os.Looper
import java.awt.image.BufferedImage
import java.util.Random
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A hand for the palm device stand-in: a gray pattern that differs with the seed. */
fun hand(seed: Long): BufferedImage {
    val random = Random(seed)
    val image = BufferedImage(120, 160, BufferedImage.TYPE_BYTE_GRAY)
    for (y in 0 until 160) for (x in 0 until 120) image.raster.setSample(x, y, 0, random.nextInt(256))
    return image
}

/** Runs the main looper until the condition holds, as the app's threads post to it. */
fun waitUntil(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
