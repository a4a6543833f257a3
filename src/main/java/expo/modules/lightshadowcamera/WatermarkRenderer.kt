/*
 * Draws a text watermark into the bottom strip of a JPEG and re-encodes it. The bytes are decoded
 * into a mutable bitmap, turned upright from the EXIF orientation, painted with three labels on
 * one shared baseline, then compressed again. Any failure, out-of-memory included, returns the
 * input bytes unchanged with a reason string instead of throwing. The bitmaps it creates are
 * recycled before it returns.
 */
package expo.modules.lightshadowcamera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Typeface
import android.media.ExifInterface

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.roundToInt

/**
 * Bakes a watermark into the bottom edge of a JPEG: the app name on the left,
 * the capture params in the middle and the date on the right. The caller passes
 * raw JPEG bytes and gets the watermarked bytes back.
 */
object WatermarkRenderer {

  /**
   * On failure, bytes is the original input and width/height are the caller's buffer dimensions,
   * not the decoded ones.
   */
  class Output(
    val bytes: ByteArray,
    val width: Int,
    val height: Int,
    /** Reason a watermark was *not* applied (null = applied). */
    val error: String?,
  )

  fun apply(
    bytes: ByteArray,
    bufferWidth: Int,
    bufferHeight: Int,
    iso: Int,
    exposureNanos: Long,
    aperture: Float,
  ): Output {
    return try {
      // A mutable bitmap lets the Canvas draw straight onto the decoded pixels when no rotation is
      // needed.
      val options = BitmapFactory.Options().apply { inMutable = true }
      val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        ?: return Output(bytes, bufferWidth, bufferHeight, "水印没加上：这张 JPEG 解不开")

      // Re-bake the EXIF orientation into the pixels so the saved file looks
      // correct everywhere.
      val oriented = rotateUpright(decoded, orientationDegrees(bytes))
      try {
        val canvas = Canvas(oriented)
        val text = paramText(iso, exposureNanos, aperture)
        // Uses the rotated width and height, so the labels sit along the bottom edge of the
        // upright image.
        drawWatermark(canvas, oriented.width, oriented.height, text)

        val out = ByteArrayOutputStream()
        val ok = oriented.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
        if (!ok) {
          return Output(bytes, bufferWidth, bufferHeight, "水印没加上：重编码 JPEG 失败")
        }
        Output(out.toByteArray(), oriented.width, oriented.height, null)
      } finally {
        // The identity check avoids recycling the same bitmap twice when rotateUpright returned
        // its input; this block also runs on the early return at a failed compress.
        if (oriented !== decoded) decoded.recycle()
        oriented.recycle()
      }
    } catch (e: OutOfMemoryError) {
      Output(bytes, bufferWidth, bufferHeight, "水印没加上：内存不够（${e.message}）")
    } catch (e: Exception) {
      Output(bytes, bufferWidth, bufferHeight, "水印没加上：${e.message ?: e.javaClass.simpleName}")
    }
  }

  private fun drawWatermark(canvas: Canvas, width: Int, height: Int, paramText: String) {
    // Sizes scale with image width against a 1080 px reference: for a 4320 px wide image, density
    // is 4, the margin is 48 px and the name text is 52 px.
    val density = width.toFloat() / 1080f
    val margin = 12f * density
    val baseline = height - margin

    val namePaint = textPaint(sizePx = 13f * density, alpha = 230, density = density)
    canvas.drawText(APP_NAME, margin, baseline, namePaint)

    if (paramText.isNotEmpty()) {
      val paramPaint = textPaint(sizePx = 11f * density, alpha = 200, density = density)
      val paramWidth = paramPaint.measureText(paramText)
      // Centres the parameter text horizontally, using its measured width.
      canvas.drawText(paramText, (width - paramWidth) / 2f, baseline, paramPaint)
    }

    val datePaint = textPaint(sizePx = 11f * density, alpha = 180, density = density)
    // The timestamp is taken when rendering runs, not read from the capture metadata.
    val dateText = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date())
    val dateWidth = datePaint.measureText(dateText)
    canvas.drawText(dateText, width - margin - dateWidth, baseline, datePaint)
  }

  private fun textPaint(sizePx: Float, alpha: Int, density: Float): Paint =
    Paint(Paint.ANTI_ALIAS_FLAG).apply {
      // Label alpha is scaled by OPACITY, so 230 becomes 161.
      color = Color.argb((alpha * OPACITY).roundToInt(), 0xFF, 0xFF, 0xFF)
      textSize = sizePx
      typeface = Typeface.DEFAULT
      // The shadow keeps the white text readable over bright areas.
      setShadowLayer(2f * density, 0f, 1f * density, Color.argb(150, 0, 0, 0))
    }

  private fun paramText(iso: Int, exposureNs: Long, aperture: Float): String {
    val parts = mutableListOf<String>()
    if (iso > 0) parts.add("ISO $iso")
    shutterText(exposureNs)?.let { parts.add(it) }
    if (aperture > 0f) parts.add(String.format(Locale.US, "f/%.1f", aperture))
    // Produces, for example, "ISO 100  |  1/125s  |  f/1.8"; if every value is missing, the result
    // is empty and drawWatermark skips the middle label.
    return parts.joinToString("  |  ")
  }

  private fun shutterText(exposureNs: Long): String? {
    if (exposureNs <= 0L) return null
    // Exposures of one second or longer show as decimal seconds (2.5e9 ns gives "2.5s"); shorter
    // ones use a rounded reciprocal (8,000,000 ns gives "1/125s").
    return if (exposureNs >= NANOS_PER_SECOND) {
      String.format(Locale.US, "%.1fs", exposureNs.toDouble() / NANOS_PER_SECOND)
    } else {
      val denominator = (NANOS_PER_SECOND / exposureNs).roundToInt()
      if (denominator > 0) "1/${denominator}s" else null
    }
  }

  private fun orientationDegrees(bytes: ByteArray): Int {
    // EXIF that can't be read counts as normal orientation, and mirrored or transposed values fall
    // through to 0.
    val orientation = runCatching {
      ExifInterface(ByteArrayInputStream(bytes))
        .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    return when (orientation) {
      ExifInterface.ORIENTATION_ROTATE_90 -> 90
      ExifInterface.ORIENTATION_ROTATE_180 -> 180
      ExifInterface.ORIENTATION_ROTATE_270 -> 270
      else -> 0
    }
  }

  private fun rotateUpright(bitmap: Bitmap, degrees: Int): Bitmap {
    if (degrees == 0) return bitmap
    val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
    // Rotation by 90 or 270 swaps width and height in the returned bitmap.
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }

  private const val APP_NAME = "光影工坊"
  private const val OPACITY = 0.7f
  private const val JPEG_QUALITY = 92
  /**
   * A Double, so the divisions in shutterText keep their fractional part.
   */
  private const val NANOS_PER_SECOND = 1_000_000_000.0
}
