/*
 * Checks WatermarkRenderer.apply under Robolectric by feeding it a flat dark JPEG, decoding the
 * bytes it returns and treating any pixel in the bottom 60 rows whose red channel exceeds 120 as
 * drawn text. The first two tests check where that text falls across the strip, with nonzero and
 * then all-zero parameters. The third checks that bytes which cannot be decoded come back as the
 * same array, with the requested size and an error.
 */
package expo.modules.lightshadowcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WatermarkRendererTest {
  private fun darkJpeg(width: Int, height: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(20, 20, 20)) }
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
  }

  /** Whether the strip's columns from..until (fractions of the width) hold light text pixels. */
  private fun Bitmap.hasText(from: Float, until: Float): Boolean {
    // For a 720-row image this scans rows 660 to 719, and the range 0.4 to 0.6 of a 1080-wide
    // image covers columns 432 to 647.
    for (y in height - 60 until height) for (x in (width * from).toInt() until (width * until).toInt()) {
      if (Color.red(getPixel(x, y)) > 120) return true
    }
    return false
  }

  @Test
  fun drawsNameParametersAndDateOnTheBottomStrip() {
    val out = WatermarkRenderer.apply(darkJpeg(1080, 720), 1080, 720, 400, 8_000_000L, 1.8f)
    assertNull(out.error)
    val image = BitmapFactory.decodeByteArray(out.bytes, 0, out.bytes.size)
    assertEquals(listOf(1080, 720), listOf(image.width, image.height))
    assertEquals(listOf(1080, 720), listOf(out.width, out.height))
    assertTrue("app name", image.hasText(0f, 0.1f))
    assertTrue("parameters", image.hasText(0.4f, 0.6f))
    assertTrue("date", image.hasText(0.9f, 1f))
    // Cropping to the top 600 rows makes hasText scan rows 540 to 599, the band just above the
    // strip, where no light pixel may appear.
    assertFalse("above the strip", Bitmap.createBitmap(image, 0, 0, 1080, 600).hasText(0f, 1f))
  }

  @Test
  fun leavesTheMiddleEmptyWithoutParameters() {
    val out = WatermarkRenderer.apply(darkJpeg(1080, 720), 1080, 720, 0, 0L, 0f)
    val image = BitmapFactory.decodeByteArray(out.bytes, 0, out.bytes.size)
    assertFalse(image.hasText(0.3f, 0.7f))
    assertTrue(image.hasText(0f, 0.1f))
  }

  @Test
  fun returnsUndecodableBytesWithAReason() {
    val junk = byteArrayOf(1, 2, 3, 4)
    val out = WatermarkRenderer.apply(junk, 640, 480, 100, 1L, 1f)
    assertSame(junk, out.bytes)
    assertEquals(listOf(640, 480), listOf(out.width, out.height))
    assertNotNull(out.error)
  }
}
