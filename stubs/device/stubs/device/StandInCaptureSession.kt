/*
 * Stand-in for the camera's capture pipeline (a device, not to be had here). Each repeating or
 * single request is answered with onCaptureStarted and onCaptureCompleted on the request's
 * handler, with a result that reports what the request asked and plausible values where it left
 * them to the camera. A request aimed at an ImageReader's surface also makes that reader receive
 * a plain frame of its size, encoded as a real JPEG.
 */
package stubs.device

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.TotalCaptureResultBuilder
import org.robolectric.util.ReflectionHelpers

@Implements(CameraCaptureSessionImpl::class)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
  @RealObject private lateinit var session: CameraCaptureSession

  @Implementation
  override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    deliver(request, callback, handler)
    return super.setRepeatingRequest(request, callback, handler)
  }

  @Implementation
  override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    deliver(request, callback, handler)
    return super.capture(request, callback, handler)
  }

  private fun deliver(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?) {
    requests += request
    val frame = ++frameNumber
    val timestamp = SystemClock.elapsedRealtimeNanos()
    val result = resultFor(request, timestamp).also { ReflectionHelpers.setField(it, "mFrameNumber", frame) }
    val post = handler ?: Handler(android.os.Looper.getMainLooper())
    post.post {
      callback?.onCaptureStarted(session, request, timestamp, frame)
      callback?.onCaptureCompleted(session, request, result)
    }
    for (target in request.targets) {
      val reader = readers[target] ?: continue
      if (dropStillFrames) continue
      synchronized(frames) { frames.getOrPut(reader) { ArrayDeque() }.add(jpegFrame(reader.width, reader.height)) }
      target.unlockCanvasAndPost(target.lockCanvas(null))
    }
  }

  private fun resultFor(request: CaptureRequest, timestamp: Long) = TotalCaptureResultBuilder.newBuilder().apply {
    fun <T> report(key: CaptureResult.Key<T>, value: T?) { if (value != null) set(key, value) }
    val aeOff = request[CaptureRequest.CONTROL_AE_MODE] == CaptureRequest.CONTROL_AE_MODE_OFF
    val afMode = request[CaptureRequest.CONTROL_AF_MODE] ?: CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
    val triggered = request[CaptureRequest.CONTROL_AF_TRIGGER] == CaptureRequest.CONTROL_AF_TRIGGER_START
    // with AE on, the camera picks its own exposure: 1/100 s at ISO 100
    report(CaptureResult.SENSOR_EXPOSURE_TIME, if (aeOff) request[CaptureRequest.SENSOR_EXPOSURE_TIME] ?: 33_000_000L else 10_000_000L)
    report(CaptureResult.SENSOR_SENSITIVITY, if (aeOff) request[CaptureRequest.SENSOR_SENSITIVITY] ?: 100 else 100)
    report(CaptureResult.SENSOR_FRAME_DURATION, 33_333_333L)
    report(CaptureResult.SENSOR_TIMESTAMP, timestamp)
    report(CaptureResult.LENS_APERTURE, 1.8f)
    report(CaptureResult.LENS_FOCUS_DISTANCE,
      if (afMode == CaptureRequest.CONTROL_AF_MODE_OFF) request[CaptureRequest.LENS_FOCUS_DISTANCE] ?: 0f else 2f)
    report(CaptureResult.CONTROL_AE_MODE, request[CaptureRequest.CONTROL_AE_MODE] ?: CaptureRequest.CONTROL_AE_MODE_ON)
    report(CaptureResult.CONTROL_AE_STATE, if (aeOff) CaptureResult.CONTROL_AE_STATE_INACTIVE else CaptureResult.CONTROL_AE_STATE_CONVERGED)
    report(CaptureResult.CONTROL_AF_MODE, afMode)
    report(CaptureResult.CONTROL_AF_STATE, when {
      afMode == CaptureRequest.CONTROL_AF_MODE_OFF -> CaptureResult.CONTROL_AF_STATE_INACTIVE
      triggered -> CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
      else -> CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
    })
    report(CaptureResult.CONTROL_AWB_MODE, request[CaptureRequest.CONTROL_AWB_MODE] ?: CaptureRequest.CONTROL_AWB_MODE_AUTO)
    report(CaptureResult.FLASH_MODE, request[CaptureRequest.FLASH_MODE] ?: CaptureRequest.FLASH_MODE_OFF)
    report(CaptureResult.TONEMAP_MODE, request[CaptureRequest.TONEMAP_MODE] ?: CaptureRequest.TONEMAP_MODE_FAST)
    report(CaptureResult.NOISE_REDUCTION_MODE, request[CaptureRequest.NOISE_REDUCTION_MODE] ?: CaptureRequest.NOISE_REDUCTION_MODE_FAST)
    report(CaptureResult.CONTROL_AE_ANTIBANDING_MODE, request[CaptureRequest.CONTROL_AE_ANTIBANDING_MODE] ?: CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO)
    report(CaptureResult.EDGE_MODE, request[CaptureRequest.EDGE_MODE] ?: CaptureRequest.EDGE_MODE_FAST)
    report(CaptureResult.SENSOR_TEST_PATTERN_MODE, request[CaptureRequest.SENSOR_TEST_PATTERN_MODE] ?: CaptureRequest.SENSOR_TEST_PATTERN_MODE_OFF)
    report(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION, request[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION] ?: 0)
    report(CaptureResult.SCALER_CROP_REGION, request[CaptureRequest.SCALER_CROP_REGION] ?: Rect(0, 0, 4000, 3000))
    report(CaptureResult.CONTROL_ZOOM_RATIO, request[CaptureRequest.CONTROL_ZOOM_RATIO] ?: 1f)
    // AWB's own gains for daylight unless the request set them
    report(CaptureResult.COLOR_CORRECTION_GAINS, request[CaptureRequest.COLOR_CORRECTION_GAINS] ?: RggbChannelVector(2.0f, 1f, 1f, 1.6f))
  }.build()

  private fun jpegFrame(width: Int, height: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.rgb(90, 120, 150))
    return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray().also { bitmap.recycle() }
  }

  companion object {
    private var frameNumber = 0L
    /** Every request the camera was sent, in order, for tests to read what the app asked. */
    val requests: MutableList<CaptureRequest> = Collections.synchronizedList(mutableListOf())
    /** A camera that loses its still frames, as a busy one may: tests set it to see a capture time out. */
    @Volatile var dropStillFrames = false
    /** Which ImageReader owns a surface, and the JPEG frames each reader has yet to hand out. */
    internal val readers: MutableMap<Surface, ImageReader> = Collections.synchronizedMap(WeakHashMap())
    internal val frames = WeakHashMap<ImageReader, ArrayDeque<ByteArray>>()

    internal fun nextFrame(reader: ImageReader): ByteArray? = synchronized(frames) { frames[reader]?.poll() }

    @Resetter
    @JvmStatic
    fun reset() {
      requests.clear()
      dropStillFrames = false
    }
  }
}

/** Robolectric's ImageReader, noting which reader each surface belongs to. */
@Implements(ImageReader::class)
class StandInImageReader : ShadowImageReader() {
  @RealObject private lateinit var reader: ImageReader

  @Implementation
  override fun nativeGetSurface(): Surface = super.nativeGetSurface().also { StandInCaptureSession.readers[it] = reader }
}

/** An acquired image whose one plane holds the JPEG that the camera wrote for it. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class StandInSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
  @RealObject private lateinit var image: Image
  private var planes: Array<Image.Plane>? = null

  @Implementation
  fun getPlanes(): Array<Image.Plane> = planes ?: run {
    val reader = image.javaClass.getMethod("getReader").apply { isAccessible = true }.invoke(image) as ImageReader
    val bytes = StandInCaptureSession.nextFrame(reader) ?: ByteArray(0)
    arrayOf<Image.Plane>(JpegPlane(ByteBuffer.wrap(bytes))).also { planes = it }
  }

  private class JpegPlane(private val buffer: ByteBuffer) : Image.Plane() {
    override fun getRowStride() = 0
    override fun getPixelStride() = 0
    override fun getBuffer(): ByteBuffer = buffer
  }
}
