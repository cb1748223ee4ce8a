package com.example.palmaardemo

import java.awt.image.BufferedImage
import java.util.Random

/** A hand for the palm device stand-in: a gray pattern that differs with the seed. */
fun hand(seed: Long): BufferedImage {
    val random = Random(seed)
    val image = BufferedImage(120, 160, BufferedImage.TYPE_BYTE_GRAY)
    for (y in 0 until 160) for (x in 0 until 120) image.raster.setSample(x, y, 0, random.nextInt(256))
    return image
}
