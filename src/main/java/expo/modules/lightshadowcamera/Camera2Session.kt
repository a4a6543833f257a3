/*
 * Wraps one Camera2 device: it opens a camera by facing, keeps the device, session and request
 * builder in a holder guarded by this object's monitor, and reports open results through expo
 * Promises. A generation counter goes up on every open and close. Callbacks from an earlier open
 * compare against it, see they were superseded, and close their device. Camera callbacks and
 * preview reconfiguration run in order on one dedicated handler thread. A normalized crop window
 * plus rotation and mirroring state turn view coordinates into sensor coordinates. release must be
 * the last call, because it quits the worker thread.
 */
package expo.modules.lightshadowcamera

import android.content.ContentValues
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Range
import android.util.Rational
import android.util.Size
import android.view.Surface
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Starts its worker HandlerThread at construction, and only release stops it, so every instance
 * needs a matching release.
 */
class Camera2Session(private val context: Context) {

  /**
   * Buffer size, rotation and mirroring that a view needs to show preview frames upright;
   * previewGeometry builds it.
   */
  class PreviewGeometry(
    val bufferWidth: Int,
    val bufferHeight: Int,
    val rotationDegrees: Int,
    val mirrored: Boolean
  )

  private val cameraManager =
    context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

  /**
   * Every CameraDevice callback and every posted preview task runs on this looper, one after
   * another.
   */
  private val workerThread = HandlerThread("lightshadow-camera").apply { start() }
  private val workerHandler = Handler(workerThread.looper)

  // region 会话状态
  private var cameraId: String? = null
  /**
   * Written under the monitor by open and close but read without it by getGeneration, hence
   * volatile. Callbacks compare their captured value with it to detect being superseded.
   */
  @Volatile
  private var generation: Long = 0
  private var facingName: String = "back"
  private var zoomValue: Float = 1f
  private var flashValue: String = "off"
  private var meteringMode: String = "evaluative"
  private var meterPointX: Float? = null
  private var meterPointY: Float? = null
  private var biasSteps: Int = 0
  private var manualExposureActive: Boolean = false
  private var isoValue: Int? = null
  private var exposureNanosValue: Long? = null
  private var colorTemperatureValue: Int? = null
  private var gainsValue: Triple<Float, Float, Float>? = null
  private var focusDiopters: Float? = null
  // 预览裁切窗（归一化到 0..1）。
  private var cropLeft: Float = 0f
  private var cropTop: Float = 0f
  private var cropWidth: Float = 1f
  private var cropHeight: Float = 1f
  private var previewRotation: Int = 0
  private var previewMirrored: Boolean = false
  /**
   * Concurrent queue of callbacks that each take a result map. stillCallback's failure path calls
   * drainOneCapture(null), and close calls drainAllCaptures after leaving the monitor.
   */
  private val pendingCaptures: ConcurrentLinkedQueue<(Map<String, Any?>?) -> Unit> = ConcurrentLinkedQueue()
  private var stillGeneration: Long = -1
  @Volatile private var previewWanted: Boolean = false
  @Volatile private var deviceRotation: Int = 0

  private val holder = Holder()
  private var lastPreviewRequest: CaptureRequest? = null
  private var stillSize: Size? = null
  @Volatile private var previewSurface: Surface? = null
  private var levelRegistered = false
  private var lastGravity: FloatArray? = null
  private val geometryListeners = mutableListOf<() -> Unit>()
  /**
   * This constant is true, so previewGeometry, setPreviewWindow and viewFractionToBuffer take
   * their display-oriented branch.
   */
  private val previewArrivesDisplayOriented = true
  // endregion

  // region 最近一帧的回读值
  @Volatile private var lastFrameNumber: Long = -1
  @Volatile private var lastSensorTimestamp: Long = 0
  @Volatile private var lastExposureNanos: Long = 0
  @Volatile private var lastFrameDurationNanos: Long = 0
  @Volatile private var lastIso: Int = 0
  @Volatile private var lastAperture: Float = 0f
  @Volatile private var lastFocusDistance: Float = 0f
  @Volatile private var lastZoomRatio: Float = 0f
  @Volatile private var lastCropWidth: Int = 0
  @Volatile private var lastColorTemperature: Int = 0
  @Volatile private var lastGains: FloatArray? = null
  @Volatile private var lastFaceCount: Int = 0
  @Volatile private var lastAppliedBiasSteps: Int? = null
  /**
   * Mode and state readings start at -1 until a value is stored.
   */
  @Volatile private var lastAeState: Int = -1
  @Volatile private var lastAfState: Int = -1
  @Volatile private var lastAeMode: Int = -1
  @Volatile private var lastAfMode: Int = -1
  @Volatile private var lastAwbMode: Int = -1
  @Volatile private var lastFlashMode: Int = -1
  @Volatile private var lastTonemapMode: Int = -1
  @Volatile private var lastNoiseReductionMode: Int = -1
  @Volatile private var lastAntibandingMode: Int = -1
  @Volatile private var lastEdgeMode: Int = -1
  @Volatile private var lastTestPatternMode: Int = -1
  // endregion

  fun getGeneration(): Long = generation

  // 预览几何变更通知；监听者自行切换线程。
  fun addGeometryListener(listener: () -> Unit) {
    // The same lambda instance is kept only once, so registering it twice still gives a single
    // notification.
    synchronized(geometryListeners) {
      if (!geometryListeners.contains(listener)) geometryListeners.add(listener)
    }
  }

  fun removeGeometryListener(listener: () -> Unit) {
    synchronized(geometryListeners) { geometryListeners.remove(listener) }
  }

  private fun notifyGeometryInvalidated() {
    // Listeners are copied under the lock and then called outside it, on the caller's thread. A
    // listener can add or remove itself without a concurrent-modification error.
    val snapshot = synchronized(geometryListeners) { geometryListeners.toList() }
    snapshot.forEach { it() }
  }

  // 当前摄像头的能力快照；未打开摄像头时返回 null。
  fun getCapabilitiesSnapshot(): Map<String, Any?>? = synchronized(this) {
    // Taking the monitor keeps characteristics and facingName consistent with each other.
    holder.characteristics?.let { buildCapabilities(it, facingName) }
  }

  // region 打开 / 关闭
  fun open(facing: String, promise: Promise) {
    val targetId = findCameraId(facing)
    // With no camera for that facing, the promise resolves with null capabilities and the
    // unchanged generation.
    if (targetId == null) {
      // 没有该朝向的摄像头：不报错，回当前状态。
      promise.resolve(infoMap("granted", null, generation))
      return
    }
    // Characteristics are read before any state changes, so a failure here leaves the current
    // session untouched.
    val characteristics = try {
      cameraManager.getCameraCharacteristics(targetId)
    } catch (e: Exception) {
      promise.reject(
        "CAMERA_CHARACTERISTICS_FAILED",
        "无法读取摄像头能力：${e.message}",
        e
      )
      return
    }

    val openGeneration: Long
    // The state swap and generation bump happen atomically. Example: generation 4 becomes
    // openGeneration 5; if a close then makes it 6, onOpened sees 5≠6 and closes the new device.
    synchronized(this) {
      this.facingName = facing
      this.cameraId = targetId
      holder.characteristics = characteristics
      resetParameters()
      generation += 1
      openGeneration = generation
    }

    @Suppress("MissingPermission")
    try {
      cameraManager.openCamera(
        targetId,
        object : CameraDevice.StateCallback() {
          override fun onOpened(opened: CameraDevice) {
            var stale: Boolean
            synchronized(this@Camera2Session) {
              stale = openGeneration != generation
              if (!stale) {
                holder.device = opened
                holder.previewRequest = null
              }
            }
            if (stale) {
              // 已被之后的 open / close 取代：关掉这台设备，并让这次 open 的调用方收到结果。
              opened.close()
              promise.reject("CAMERA_CLOSED", "这次打开已被之后的打开或关闭取代", null)
              return
            }
            // getCapabilitiesSnapshot takes the monitor itself, so it is called after the
            // synchronized block.
            promise.resolve(
              infoMap("granted", getCapabilitiesSnapshot(), openGeneration)
            )
          }

          override fun onDisconnected(disconnected: CameraDevice) {
            synchronized(this@Camera2Session) {
              // The identity check keeps a disconnect from an older device from clearing the newer
              // one in the holder.
              if (disconnected === holder.device) {
                holder.device = null
                holder.session = null
                holder.previewRequest = null
              }
            }
            disconnected.close()
          }

          override fun onError(errorDevice: CameraDevice, error: Int) {
            errorDevice.close()
            synchronized(this@Camera2Session) {
              if (errorDevice === holder.device) {
                holder.device = null
                holder.session = null
              }
            }
            // The error code is turned into a user-facing message by openErrorText.
            promise.reject("CAMERA_OPEN_FAILED", openErrorText(error), null)
          }
        },
        workerHandler
      )
    } catch (e: Exception) {
      // openCamera can throw synchronously, for example a SecurityException without camera
      // permission or a CameraAccessException.
      promise.reject("CAMERA_OPEN_FAILED", "摄像头打开失败：${e.message}", e)
    }
  }

  /**
   * Maps StateCallback error codes to user-facing messages; any other code gets a generic retry
   * message.
   */
  private fun openErrorText(error: Int): String = when (error) {
    CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ->
      "这颗镜头正被其它应用占用，请先退出系统相机或其它在用镜头的应用。"
    CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ->
      "本机同时可开的镜头已经用满，请退出其它在用镜头的应用后重试。"
    CameraDevice.StateCallback.ERROR_CAMERA_DISABLED ->
      "这颗镜头被系统或家长控制禁用了，请到系统设置里放开权限。"
    CameraDevice.StateCallback.ERROR_CAMERA_DEVICE ->
      "这颗镜头自身报错，重启手机后一般可以恢复。"
    CameraDevice.StateCallback.ERROR_CAMERA_SERVICE ->
      "系统相机服务没有响应，重启手机后一般可以恢复。"
    else -> "这颗镜头暂时打不开，请重试或重启手机。"
  }

  // 关闭会话、读图器与设备，作废当前 generation，并结束所有等待中的拍照。
  fun close() {
    // The session is closed first, then the image reader, then the device.
    synchronized(this) {
      holder.session?.close()
      holder.session = null
      holder.previewRequest = null
      holder.imageReader?.close()
      holder.imageReader = null
      holder.device?.close()
      holder.device = null
      holder.characteristics = null
      cameraId = null
      previewWanted = false
      // Bumping here makes any onOpened still pending from an earlier open stale.
      generation += 1
      resetParameters()
    }
    // Pending captures are drained after the monitor is released.
    drainAllCaptures()
  }

  // close 之外再注销水平仪传感器并退出 worker 线程。
  fun release() {
    close()
    if (levelRegistered) {
      getSensorManager()?.unregisterListener(levelListener)
      levelRegistered = false
    }
    lastGravity = null
    // quitSafely lets already queued messages run and then stops the looper; later posts to
    // workerHandler are no longer processed.
    workerThread.quitSafely()
  }
  // endregion

  // region 传感器与拍摄回调
  private val levelListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      // The first three values are copied into a new array and the reference is replaced, so a
      // reader never sees a half-updated array.
      if (event.values.size >= 3) {
        lastGravity = floatArrayOf(event.values[0], event.values[1], event.values[2])
      }
    }
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
  }

  /**
   * Both partial and final results go to readBack.
   */
  private val readingCallback = object : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureProgressed(
      session: CameraCaptureSession,
      request: CaptureRequest,
      partialResult: CaptureResult
    ) {
      readBack(partialResult)
    }

    override fun onCaptureCompleted(
      session: CameraCaptureSession,
      request: CaptureRequest,
      result: TotalCaptureResult
    ) {
      readBack(result)
    }
  }

  /**
   * After a still capture completes or fails, the repeating request is restarted; a failure also
   * calls drainOneCapture(null).
   */
  private val stillCallback = object : CameraCaptureSession.CaptureCallback() {
    override fun onCaptureCompleted(
      session: CameraCaptureSession,
      request: CaptureRequest,
      result: TotalCaptureResult
    ) {
      restartRepeating()
    }

    override fun onCaptureFailed(
      session: CameraCaptureSession,
      request: CaptureRequest,
      failure: CaptureFailure
    ) {
      restartRepeating()
      drainOneCapture(null)
    }
  }
  // endregion

  // region 预览挂接
  // 需要预览且设备已打开时，在 worker 线程上用新 Surface 重新配流。
  fun attachPreviewSurface(target: Surface) {
    // The surface is stored even when preview is not wanted, so it is known for later use.
    synchronized(this) { previewSurface = target }
    workerHandler.post {
      // previewWanted is checked when the task runs on the worker, not when it is posted.
      if (!previewWanted) return@post
      val device = synchronized(this) { holder.device }
      if (device != null) {
        configureSession(device, target, ensureImageReader(), null)
      }
    }
  }

  fun detachPreviewSurface(expected: Surface) {
    // Only the same Surface instance is cleared, so detaching a stale surface after a newer attach
    // does not stop the new preview.
    val matched = synchronized(this) {
      if (previewSurface === expected) {
        previewSurface = null
        true
      } else false
    }
    if (!matched) return
    workerHandler.post { stopRepeatingInternal() }
  }
  // endregion

  // region 预览几何 + 取景窗
  // 选 ≤1920×1080 中面积最大的 SurfaceTexture 输出尺寸；没有时取面积最小的，再没有则用 1280×720。
  fun previewBufferSize(): Size {
    // Example: outputs 4032×3024, 1920×1080 and 1280×720 give 1920×1080. If only 2560×1440 and
    // 3840×2160 exist, 2560×1440 wins. The Long product avoids Int overflow.
    val chars = synchronized(this) { holder.characteristics } ?: return Size(1280, 720)
    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    val sizes = map?.getOutputSizes(SurfaceTexture::class.java)
    if (sizes.isNullOrEmpty()) return Size(1280, 720)
    val capped = sizes.filter { it.width <= 1920 && it.height <= 1080 }
    return capped.maxByOrNull { it.width.toLong() * it.height }
      ?: sizes.minByOrNull { it.width.toLong() * it.height }
      ?: Size(1280, 720)
  }

  fun previewGeometry(): PreviewGeometry {
    val size = previewBufferSize()
    // Example: a 1920×1080 buffer with deviceRotation 90 gives 1080×1920 and rotation (360-90)%360
    // = 270; deviceRotation 0 gives 0.
    if (previewArrivesDisplayOriented) {
      // 预览帧已按显示方向输出：宽高对调，旋转只补偿设备姿态。
      return PreviewGeometry(
        bufferWidth = size.height,
        bufferHeight = size.width,
        rotationDegrees = (360 - deviceRotation) % 360,
        mirrored = false
      )
    }
    // Only the front camera is mirrored.
    val mirrored = synchronized(this) { facingName } == "front"
    return PreviewGeometry(
      bufferWidth = size.width,
      bufferHeight = size.height,
      rotationDegrees = previewRotationDegrees(),
      mirrored = mirrored
    )
  }

  // 设置取景窗（归一化坐标），有变化时在 worker 线程上重新应用测光并重启预览请求。
  fun setPreviewWindow(left: Float, top: Float, width: Float, height: Float) {
    val clampedLeft = left.coerceIn(0f, 1f)
    val clampedTop = top.coerceIn(0f, 1f)
    // Width is clamped to the room left after the clamped left. Example: left 0.8 with width 0.5
    // gives width 0.2; left -0.1 becomes 0.
    val clampedWidth = width.coerceIn(0f, 1f - clampedLeft)
    val clampedHeight = height.coerceIn(0f, 1f - clampedTop)
    val rotation = if (previewArrivesDisplayOriented) {
      previewRotationDegreesAt(0)
    } else {
      previewRotationDegrees()
    }
    val mirrored = synchronized(this) { facingName } == "front"
    // Compare and store happen under one lock; an unchanged window returns without posting any
    // work.
    val changed = synchronized(this) {
      val differs = clampedLeft != cropLeft || clampedTop != cropTop ||
        clampedWidth != cropWidth || clampedHeight != cropHeight ||
        rotation != previewRotation || mirrored != previewMirrored
      if (differs) {
        cropLeft = clampedLeft
        cropTop = clampedTop
        cropWidth = clampedWidth
        cropHeight = clampedHeight
        previewRotation = rotation
        previewMirrored = mirrored
      }
      differs
    }
    if (!changed) return
    workerHandler.post {
      // Without a preview request builder the task does nothing, and the new window just stays in
      // the fields.
      val builder = synchronized(this) { holder.previewRequest } ?: return@post
      // Runs while holding the same monitor that guarded the crop and rotation writes above.
      synchronized(this) { applyMeteringInto(builder) }
      restartRepeating()
    }
  }

  // 取景窗内的视图坐标 → 缓冲区坐标（考虑裁切、镜像与旋转）。
  private fun viewFractionToBuffer(viewX: Float, viewY: Float): Pair<Float, Float> {
    // Example: cropLeft 0.25, cropWidth 0.5 and viewX 0.5 give display x 0.5 before the sensor
    // mapping.
    if (previewArrivesDisplayOriented) {
      return displayFractionToSensor(cropLeft + viewX * cropWidth, cropTop + viewY * cropHeight)
    }
    val x = if (previewMirrored) 1f - viewX else viewX
    val right = cropLeft + cropWidth
    val bottom = cropTop + cropHeight
    return when (previewRotation) {
      // Example at 90° and not mirrored: view (0,0) maps to (cropLeft, bottom).
      90 -> (cropLeft + viewY * cropWidth) to (bottom - x * cropHeight)
      180 -> (right - x * cropWidth) to (bottom - viewY * cropHeight)
      270 -> (right - viewY * cropWidth) to (cropTop + x * cropHeight)
      else -> (cropLeft + x * cropWidth) to (cropTop + viewY * cropHeight)
    }
  }

  // 显示坐标 → 传感器坐标（先镜像，再按预览旋转角反转）。
  private fun displayFractionToSensor(displayX: Float, displayY: Float): Pair<Float, Float> {
    // Example at 90° and not mirrored: display (0.2, 0.7) maps to sensor (0.7, 0.8). Mirrored at
    // 0°, it maps to (0.8, 0.7).
    val x = if (previewMirrored) 1f - displayX else displayX
    return when (previewRotation) {
      90 -> displayY to (1f - x)
      180 -> (1f - x) to (1f - displayY)
      270 -> (1f - displayY) to x
      else -> x to displayY
    }
  }
  // endregion

  /*
   * Runs one Camera2 camera for an Expo module. It starts and stops a repeating preview on a worker
   * handler and edits one shared preview request builder when exposure, flash or metering settings
   * change. It also reports the latest capture readings and a spirit level worked out from the
   * accelerometer. The device, session, characteristics and current builder live in the shared
   * holder, and reads and writes of them are synchronized on this instance. The capture callback and
   * the sensor listener are fields of this class, and readSensor and readLevel read back the "last" snapshot
   * fields. applyParams, setFlashMode and setMetering need a configured session; without one they
   * report that the camera is closed.
   */
  private fun jpegOrientation(): Int {
    // 成片方向与预览用同一套算法
    return previewRotationDegrees()
  }

  /**
   * Brings any integer into [0,360), negatives included, then keeps only right angles. For
   * example, -90 gives ((-90 % 360) + 360) % 360 = 270, and 45 falls to 0.
   */
  fun setDeviceRotationDegrees(degrees: Int) {
    val rounded = ((degrees % 360) + 360) % 360
    deviceRotation = when (rounded) {
      90 -> 90
      180 -> 180
      270 -> 270
      else -> 0
    }
  }

  private fun previewRotationDegrees(): Int {
    return previewRotationDegreesAt(deviceRotation)
  }

  /**
   * 预览/拍照共用的旋转基准：由传感器安装方向和设备方向算出，
   * 后置按设备方向反向扣除，前置则叠加。
   */
  private fun previewRotationDegreesAt(degrees: Int): Int {
    // If characteristics are not loaded yet, the sensor orientation is taken as 0. Example: a back
    // sensor at 90 with the device at 90 gives (90-90+360)%360 = 0, and a front sensor at 270 with
    // the device at 90 gives 360%360 = 0.
    val chars = synchronized(this) { holder.characteristics }
    val sensorOrientation = chars?.get(CameraCharacteristics.SENSOR_ORIENTATION)?.let { intOf(it, 0) } ?: 0
    val front = synchronized(this) { facingName } == "front"
    return if (front) {
      (sensorOrientation + degrees) % 360
    } else {
      (sensorOrientation - degrees + 360) % 360
    }
  }

  /**
   * Allows ten retries 150 ms apart, so about 1.5 s for the preview view to provide a surface.
   */
  fun startPreview(promise: Promise) {
    startPreviewWithRetry(promise, retries = 10)
  }

  private fun startPreviewWithRetry(promise: Promise, retries: Int) {
    // All the work runs on the worker handler. Each retry posts the whole method again, so the
    // device check is repeated every time.
    workerHandler.post {
      val camera = synchronized(this) { holder.device }
      // A missing device rejects at once and does not use up retries.
      if (camera == null) {
        promise.reject("CAMERA_CLOSED", "相机未初始化或已关闭", null)
        return@post
      }
      synchronized(this) { previewWanted = true }
      val surface = synchronized(this) { previewSurface }
      if (surface == null || !surface.isValid) {
        if (retries > 0) {
          workerHandler.postDelayed({ startPreviewWithRetry(promise, retries - 1) }, 150)
        } else {
          // Clears the flag that was set before the surface check, so a failed start does not
          // leave it set.
          synchronized(this) { previewWanted = false }
          promise.reject("NO_PREVIEW_SURFACE", "预览视图尚未挂载", null)
        }
        return@post
      }
      // configureSession is given the promise and settles it.
      configureSession(camera, surface, ensureImageReader(), promise)
    }
  }

  /**
   * Resolves even when there is no session. Clearing previewRequest makes the next applyParams
   * build a new TEMPLATE_PREVIEW builder seeded from lastPreviewRequest.
   */
  fun stopPreview(promise: Promise) {
    workerHandler.post {
      synchronized(this) { previewWanted = false }
      val session = synchronized(this) { holder.session }
      if (session == null) {
        promise.resolve()
        return@post
      }
      try {
        session.stopRepeating()
        synchronized(this) { holder.previewRequest = null }
        promise.resolve()
      } catch (error: Exception) {
        promise.reject("STOP_PREVIEW_FAILED", "停止预览失败：${error.message}", error)
      }
    }
  }

  /**
   * Like stopPreview but with no promise; errors from stopRepeating are ignored.
   */
  private fun stopRepeatingInternal() {
    val session = synchronized(this) { holder.session }
    if (session != null) {
      try {
        session.stopRepeating()
        synchronized(this) { holder.previewRequest = null }
      } catch (error: Exception) {
        // 预览本来就没在跑也无所谓
      }
    }
  }

  /**
   * 一组面板参数的统一出口：逐项写进预览请求并重发，
   * 每个字段的写入结果逐项返回；重发失败时全部标为 failed。
   */
  fun applyParams(request: Map<String, Any?>, promise: Promise) {
    // Runs on the caller's thread and is not posted to the worker handler.
    val (camera, session) = synchronized(this) { holder.device to holder.session }
    if (camera == null || session == null) {
      // Each requested field comes back marked closed, still with the current exposure and
      // generation.
      promise.resolve(responseMap(closedResults(request), currentExposureNanos(), generation))
      return
    }

    val results = mutableListOf<Map<String, Any?>>()
    // Seeding runs first, then applyInto and applyFlash write to the same builder. A key set by
    // the seeding calls is overwritten by the later set calls.
    val builder = synchronized(this) {
      val existing = holder.previewRequest
        ?: camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).also { created ->
          holder.previewRequest = created
          previewSurface?.let { created.addTarget(it) }
          copyStateInto(created)
          // 沿用上一条预览请求里已写入的键
          lastPreviewRequest?.let { copyKeysFrom(it, created) }
        }
      applyInto(existing, request, results)
      applyFlash(existing)
      existing
    }

    try {
      // The request is built and sent outside the lock. The builder stays in the holder for later
      // edits.
      val rebuilt = builder.build()
      session.setRepeatingRequest(rebuilt, readingCallback, workerHandler)
      // Updated only after setRepeatingRequest returns, so a failed send never becomes the seed.
      synchronized(this) { lastPreviewRequest = rebuilt }
    } catch (error: Exception) {
      // Each field keeps its name and value but its status becomes failed, whatever applyInto
      // reported.
      val failed = results.map { item ->
        entry(item["field"] as String, "failed", num(item["value"]), "写入预览请求失败：${error.message}")
      }
      promise.resolve(responseMap(failed, currentExposureNanos(), generation))
      return
    }
    promise.resolve(responseMap(results, currentExposureNanos(), generation))
  }

  /**
   * 闪光灯单独出口：改写预览请求并重发。
   * auto 没有对应的档位，按关闪光写入并返回 clamped。
   */
  fun setFlashMode(mode: String, promise: Promise) {
    val chars = synchronized(this) { holder.characteristics }
    if (chars == null) {
      promise.resolve(entry("flash", "closed", null, "相机未初始化"))
      return
    }
    // A null capability counts as no flash, because the test is != true.
    if (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) != true) {
      promise.resolve(entry("flash", "unsupported", null, "该摄像头没有闪光灯"))
      return
    }
    // Saved even when there is no builder yet, so a later applyFlash call can pick it up.
    synchronized(this) { flashValue = mode }
    synchronized(this) {
      holder.previewRequest?.let { applyFlash(it) }
    }
    restartRepeating()
    // Only "auto" is reported as clamped. Every other mode is reported as applied.
    val degraded = mode == "auto"
    promise.resolve(
      entry(
        "flash",
        if (degraded) "clamped" else "applied",
        null,
        if (degraded) {
          "本机闪光灯没有自动档（Camera2 公开 API 只有 关/单次/常亮），已按关闪光写入"
        } else {
          null
        },
      ),
    )
  }

  /**
   * Rejects when closed, while the other setters resolve a status instead.
   */
  fun advancedInfo(promise: Promise) {
    val chars = synchronized(this) { holder.characteristics }
    if (chars == null) {
      promise.reject("CAMERA_CLOSED", "相机未初始化，读不到设备能力", null)
      return
    }
    val facing = synchronized(this) { facingName }
    promise.resolve(buildAdvancedInfo(chars, facing, synchronized(this) { stillSize }))
  }

  /**
   * Numbers are turned into Double for the bridge, except faceCount. lastGains is read once into a
   * local, so the list comes from a single array.
   */
  fun readSensor(promise: Promise) {
    val active = synchronized(this) { holder.session != null && holder.device != null }
    val gains = lastGains
    promise.resolve(
      mapOf(
        "sessionActive" to active,
        "generation" to generation.toDouble(),
        "facing" to synchronized(this) { facingName },
        "frameNumber" to lastFrameNumber.toDouble(),
        "sensorTimestamp" to lastSensorTimestamp.toDouble(),
        "exposureNanos" to lastExposureNanos.toDouble(),
        "frameDurationNanos" to lastFrameDurationNanos.toDouble(),
        "iso" to lastIso.toDouble(),
        "aperture" to lastAperture.toDouble(),
        "focusDistanceDiopters" to lastFocusDistance.toDouble(),
        "zoomRatio" to lastZoomRatio.toDouble(),
        "colorTemperatureK" to lastColorTemperature.toDouble(),
        "whiteBalanceGains" to (gains?.map { it.toDouble() } ?: emptyList<Double>()),
        "appliedBiasSteps" to lastAppliedBiasSteps?.toDouble(),
        "cropZoomRatio" to cropZoomRatio(),
        "biasStepEvMillis" to compensationStepEvMillis(),
        "faceCount" to lastFaceCount,
        "aeMode" to Camera2Enums.aeModeNames[lastAeMode],
        "aeState" to Camera2Enums.aeStateNames[lastAeState],
        "afMode" to Camera2Enums.afModeNames[lastAfMode],
        "afState" to Camera2Enums.afStateNames[lastAfState],
        "awbMode" to Camera2Enums.awbModeNames[lastAwbMode],
        "flashMode" to Camera2Enums.flashModeNames[lastFlashMode],
        "tonemapMode" to Camera2Enums.tonemapModeNames[lastTonemapMode],
        "noiseReductionMode" to Camera2Enums.noiseReductionModeNames[lastNoiseReductionMode],
        "antibandingMode" to Camera2Enums.aeAntibandingModeNames[lastAntibandingMode],
        "edgeMode" to Camera2Enums.edgeModeNames[lastEdgeMode],
        "testPatternMode" to Camera2Enums.testPatternModeNames[lastTestPatternMode],
        "requested" to mapOf(
          "manualExposure" to manualExposureActive,
          "iso" to isoValue?.toDouble(),
          "exposureNanos" to exposureNanosValue?.toDouble(),
          "biasSteps" to biasSteps.toDouble(),
          "focusDiopters" to focusDiopters?.toDouble(),
          "zoom" to zoomValue.toDouble(),
          "flash" to flashValue,
        ),
      ),
    )
  }

  /** 裁切变焦倍率：有效像素阵列宽度除以当前裁切框宽度，读不到时为 0。 */
  private fun cropZoomRatio(): Double {
    // Example: an active array 4000 wide and a crop 2000 wide give 2.0.
    val active = synchronized(this) {
      holder.characteristics?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
    }
    val crop = lastCropWidth
    if (active == null || crop <= 0) return 0.0
    return active.width().toDouble() / crop.toDouble()
  }

  /**
   * Turns the AE compensation step into thousandths of an EV. For example, a step of 1/3 gives
   * about 333.3. Returns null when the step is missing or not positive.
   */
  private fun compensationStepEvMillis(): Double? {
    val step = synchronized(this) {
      holder.characteristics
        ?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
    } ?: return null
    if (step.toDouble() <= 0.0) return null
    return step.toDouble() * 1000.0
  }

  fun setMetering(request: Map<String, Any?>, promise: Promise) {
    // Missing x or y become null, so a request without coordinates clears the stored point.
    val mode = (request["mode"] as? String) ?: meteringMode
    val x = (request["x"] as? Number)?.toFloat()
    val y = (request["y"] as? Number)?.toFloat()
    val trigger = truthy(request["trigger"])
    val session: CameraCaptureSession?
    val builder: CaptureRequest.Builder?
    val chars: CameraCharacteristics?
    synchronized(this) {
      meteringMode = mode
      meterPointX = x
      meterPointY = y
      session = holder.session
      builder = holder.previewRequest
      chars = holder.characteristics
    }
    if (session == null || builder == null || chars == null) {
      promise.resolve(meteringMap(false, mode, null, "相机还没打开，测光点没处写"))
      return
    }
    // A missing MAX_REGIONS value counts as 0. Writing goes ahead if either AE or AF allows at
    // least one region.
    val aeRegions = intOf(chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE), 0)
    val afRegions = intOf(chars.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF), 0)
    if (aeRegions <= 0 && afRegions <= 0) {
      // 没开放测光/对焦区域就不写
      promise.resolve(meteringMap(false, mode, null, "本机 Camera2 没开放测光/对焦区域（MAX_REGIONS=0）"))
      return
    }
    val applied: Boolean
    // A false result means the point fell outside the active area. The reply's detail says
    // whole-frame metering is used instead.
    synchronized(this) {
      applied = applyMeteringInto(builder)
    }
    restartRepeating()

    // Read from the latest capture result, before any focus trigger this call sends.
    val afMode = synchronized(this) { Camera2Enums.afModeNames[lastAfMode] }
    // Focus is triggered only when the point was applied and the caller asked for a trigger.
    if (applied && trigger) {
      triggerFocusOnce()
    }
    promise.resolve(
      meteringMap(
        applied = applied,
        mode = mode,
        afMode = afMode,
        detail = if (applied) null else "点按坐标不在传感器有效区内，已改用整帧测光",
      ),
    )
  }

  /** 水平仪：用加速度计的最近一帧重力方向算出俯仰和横滚角度。 */
  fun readLevel(promise: Promise) {
    // The listener is registered on the first call, so that call usually returns the "waiting for
    // first frame" reply.
    val sensorManager = getSensorManager()
    val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    if (sensorManager == null || sensor == null) {
      promise.resolve(levelMap(false, 0.0, 0.0, "本机没有加速度计，水平仪不可用"))
      return
    }
    if (!levelRegistered) {
      // Readings arrive on the worker handler at SENSOR_DELAY_GAME, and the listener stays
      // registered afterwards.
      levelRegistered = sensorManager.registerListener(
        levelListener,
        sensor,
        SensorManager.SENSOR_DELAY_GAME,
        workerHandler,
      )
      if (!levelRegistered) {
        promise.resolve(levelMap(false, 0.0, 0.0, "加速度计监听注册失败"))
        return
      }
    }
    val gravity = lastGravity
    if (gravity == null) {
      promise.resolve(levelMap(false, 0.0, 0.0, "水平仪还在取第一帧数据"))
      return
    }
    val gx = gravity[0]
    val gy = gravity[1]
    val gz = gravity[2]
    val magnitude = Math.sqrt((gx * gx + gy * gy + gz * gz).toDouble()).toFloat()
    // Rejects readings whose magnitude is below 1 m/s², where the angles would be unreliable.
    if (magnitude < 1f) {
      promise.resolve(levelMap(false, 0.0, 0.0, "加速度读数过小，暂时算不出水平"))
      return
    }
    // Lying flat face up (gz ≈ 9.81) gives asin(-1) = -90°, and held upright gives 0°. coerceIn
    // keeps rounding errors inside asin's domain. For roll, held upright (gy ≈ 9.81) gives 0°, and
    // on its side (gx ≈ 9.81, gy 0) gives 90°.
    val pitch = Math.toDegrees(Math.asin((-gravity[2] / magnitude).toDouble().coerceIn(-1.0, 1.0)))
    val roll = Math.toDegrees(Math.atan2(gravity[0].toDouble(), gravity[1].toDouble()))
    promise.resolve(levelMap(true, pitch, roll, null))
  }

  /**
   * Returns null when the service is missing or is not a SensorManager.
   */
  private fun getSensorManager(): SensorManager? {
    return context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
  }

  /*
   * Drives a Camera2 session by keeping the user's manual exposure, white balance, focus, zoom and
   * metering choices in fields and writing them into CaptureRequest builders for one-off requests on
   * the session held by holder. Each entry point first takes device, session, surfaces and a
   * snapshot of the preview request under the instance lock, then issues camera calls outside it.
   * Still capture stops the repeating request, queues a completion slot and sends one
   * TEMPLATE_STILL_CAPTURE request that reports through stillCallback on workerHandler. The one-shot
   * AF trigger calls restartRepeating once its request completes. applyInto turns an incoming
   * settings map into builder keys and appends one status entry per handled key.
   */
  /**
   * Sends one preview-template request with AF forced to AUTO and a START trigger; it returns
   * silently when device, session or preview surface is missing.
   */
  private fun triggerFocusOnce() {
    val device: CameraDevice?
    val session: CameraCaptureSession?
    val previewSurf: Surface?
    val capturedRequest: CaptureRequest?
    synchronized(this) {
      device = holder.device; session = holder.session
      previewSurf = previewSurface
      // build() takes a snapshot of the current preview settings; the last stored request is
      // used only when there is no builder.
      capturedRequest = holder.previewRequest?.build() ?: lastPreviewRequest
    }
    if (device == null || session == null || previewSurf == null) return
    try {
      val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
      builder.addTarget(previewSurf)
      // Order matters: stored state first, then keys from the preview snapshot, then
      // metering, so each later step overrides the earlier one.
      synchronized(this) {
        copyStateInto(builder)
        capturedRequest?.let { copyKeysFrom(it, builder) }
        applyMeteringInto(builder)
      }
      // Set after metering so the trigger request always uses AUTO, even where manual focus
      // had turned AF off.
      builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
      builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
      session.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
          completed: CameraCaptureSession,
          request: CaptureRequest,
          result: TotalCaptureResult
        ) {
          restartRepeating()
        }
      }, workerHandler)
    } catch (e: Exception) {
    }
  }

  /**
   * Returns true when it wrote any AE or AF region key. For a 4000x3000 active array, spotSize
   * is 3000/8 = 375, giving a spot about 374 px wide, and cwSize is 1500, giving a centered
   * 1500x1500 box.
   */
  private fun applyMeteringInto(builder: CaptureRequest.Builder): Boolean {
    val characteristics = holder.characteristics ?: return false
    val maxAE = intOf(characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE), 0)
    val maxAF = intOf(characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF), 0)
    val active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return false
    val px = meterPointX; val py = meterPointY
    val hasPoint = px != null && py != null
    var applied = false

    if (hasPoint && (px!! < 0f || px > 1f || py!! < 0f || py > 1f)) {
      return false
    }

    val spotSize = maxOf(1, minOf(active.width(), active.height()) / 8)
    val spotRect = if (hasPoint) {
      // The view fraction is converted by viewFractionToBuffer, then scaled onto the active
      // array; rx 0.5 on a 4000-wide array with left 0 gives cx 2000.
      val (rx, ry) = viewFractionToBuffer(px!!, py!!)
      val cx = active.left + (rx * active.width()).roundToInt()
      val cy = active.top + (ry * active.height()).roundToInt()
      clampRect(Rect(cx - spotSize / 2, cy - spotSize / 2,
        cx + spotSize / 2, cy + spotSize / 2), active)
    } else {
      clampRect(Rect(
        active.centerX() - spotSize / 2, active.centerY() - spotSize / 2,
        active.centerX() + spotSize / 2, active.centerY() + spotSize / 2), active)
    }

    val cwSize = maxOf(1, minOf(active.width(), active.height()) / 2)
    val cwRect = clampRect(Rect(
      active.centerX() - cwSize / 2, active.centerY() - cwSize / 2,
      active.centerX() + cwSize / 2, active.centerY() + cwSize / 2), active)

    // Regions are written only when the device reports at least one AE region. Weights are
    // 1000 for spot, 800 for center-weighted and 700 for a bare point; with no point and no
    // mode, null clears the AE regions.
    if (maxAE > 0) {
      val regions = when (meteringMode) {
        "spot" -> arrayOf(MeteringRectangle(spotRect, 1_000))
        "centerWeighted" -> arrayOf(MeteringRectangle(cwRect, 800))
        else -> if (hasPoint) arrayOf(MeteringRectangle(spotRect, 700)) else null
      }
      builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions)
      applied = true
    }

    // With a point and no manual focus distance, AF goes to AUTO on the spot. With no point,
    // the AF regions are cleared. A point while manual focus is set leaves AF untouched.
    if (maxAF > 0) {
      if (focusDiopters == null && hasPoint) {
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(spotRect, 1_000)))
        applied = true
      } else if (!hasPoint) {
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, null)
        applied = true
      }
    }

    return applied
  }

  /**
   * Keeps the rectangle inside bounds and at least 1 px wide and high. With bounds 0..4000, a
   * candidate left of 4100 becomes 3999 and its right edge becomes 4000.
   */
  private fun clampRect(candidate: Rect, bounds: Rect): Rect {
    val left = min(max(candidate.left, bounds.left), bounds.right - 1)
    val top = min(max(candidate.top, bounds.top), bounds.bottom - 1)
    val right = max(min(candidate.right, bounds.right), left + 1)
    val bottom = max(min(candidate.bottom, bounds.bottom), top + 1)
    return Rect(left, top, right, bottom)
  }

  /**
   * Settles the promise through CaptureWaiter. When device, session or reader is missing, it
   * resolves with captureMap(null, 0, 0, 0) instead of rejecting.
   */
  fun capture(promise: Promise) {
    val device: CameraDevice?
    val session: CameraCaptureSession?
    val reader: ImageReader?
    val capturedRequest: CaptureRequest?
    synchronized(this) {
      device = holder.device; session = holder.session
      reader = holder.imageReader
      capturedRequest = holder.previewRequest?.build() ?: lastPreviewRequest
    }
    if (device == null || session == null || reader == null) {
      promise.resolve(captureMap(null, 0, 0, 0))
      return
    }
    val waiter = CaptureWaiter(promise)
    pendingCaptures.add(waiter.slot)
    // The waiter is given 6000 ms.
    waiter.arm(6_000L)
    try {
      val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
      synchronized(this) {
        // Copies the preview snapshot when one exists, so the still matches what was on
        // screen; stored field state is used only without one.
        if (capturedRequest != null) copyKeysFrom(capturedRequest, builder)
        else copyStateInto(builder)
      }
      builder.addTarget(reader.surface)
      builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
      builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
        CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
      // Repeating preview is stopped before the single still request, and nothing in this
      // method restarts it.
      session.stopRepeating()
      session.capture(builder.build(), stillCallback, workerHandler)
    } catch (error: Exception) {
      // Any failure creating or sending the request goes to the waiter, which settles the
      // promise.
      waiter.fail(error)
    }
  }

  /**
   * Handles each present key independently, in this fixed order, and does nothing without
   * characteristics. Because exposureEvMillis runs after iso and exposureNanos, a map with all
   * three ends with AE on and manualExposureActive false.
   */
  private fun applyInto(
    builder: CaptureRequest.Builder,
    request: Map<String, Any?>,
    results: MutableList<Map<String, Any?>>,
  ) {
    val characteristics = holder.characteristics ?: return

    request["iso"]?.let {
      val iso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
      val requested = num(it).roundToInt()
      // When no sensitivity range is reported, 100–1600 is assumed; a request of 3200 then
      // stores 1600.
      val value = if (iso == null) clampInt(requested, 100, 1_600)
        else clampInt(requested, intOf(iso.lower, 100), intOf(iso.upper, 1_600))
      isoValue = value
      manualExposureActive = true
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
      builder.set(CaptureRequest.SENSOR_SENSITIVITY, value)
      // Manual AE needs an exposure time too, so the stored one or a fallback is written and
      // kept.
      val time = exposureNanosValue ?: fallbackExposure(characteristics)
      exposureNanosValue = time
      builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, time)
      results += entry("iso", statusFor(value, requested), value.toDouble(),
        if (iso == null) "设备未上报 ISO 范围，按 100–1600 处理" else null)
    }

    request["exposureNanos"]?.let {
      val (floor, ceiling) = minExposureNanos(characteristics) to maxExposureNanos(characteristics)
      val requested = num(it).roundToLong()
      // truncated to whole microseconds
      val value = clampLong(requested, floor, ceiling) / 1_000L * 1_000L
      exposureNanosValue = value
      manualExposureActive = true
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
      builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value)
      val sensitivity = isoValue ?: fallbackIso(characteristics)
      isoValue = sensitivity
      builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity)
      results += entry("exposureNanos", statusFor(value, requested), value.toDouble(),
        if (value != requested) "设备可用曝光 ${floor/1e3}–${ceiling/1e3} 微秒" else null)
    }

    request["whiteBalance"]?.let {
      // A non-map value is skipped with no result entry.
      val wb = it as? Map<*, *> ?: return@let
      val kelvin = num(wb["kelvin"]).roundToInt()
      // When AWB cannot be turned off, the entry is reported as unsupported and the stored
      // gains stay unchanged.
      if (!awbCanTurnOff(characteristics)) {
        results += entry(
          "whiteBalanceK", "unsupported", kelvin.toDouble(),
          "本机不允许关掉自动白平衡，色温增益会被自动白平衡重算，滑块的色温值改不动画面，请改用白平衡预设档位",
        )
        return@let
      }
      val red = num(wb["red"]).toFloat()
      val green = num(wb["green"]).toFloat()
      val blue = num(wb["blue"]).toFloat()
      val gains = normalizeGains(red, green, blue)
      gainsValue = gains
      // Cleared so that the explicit gains, not a stored temperature, are what is kept.
      colorTemperatureValue = null
      applyManualGains(builder, gains)
      results += entry("whiteBalanceK", "applied", kelvin.toDouble(), null)
    }

    request["exposureEvMillis"]?.let {
      val step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
      val range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
      if (step == null || range == null || step.toDouble() <= 0) {
        results += entry("exposureEvMillis", "unsupported", null, "设备未上报曝光补偿步进或范围")
        return@let
      }
      val stepValue = step.toDouble()
      // Millis to EV. With a step of 1/3 and a range of -12..12, the bounds are ±4 EV. A
      // request of 1500 gives 4.5 steps, which rounds to 5, so the applied value is 1667
      // millis.
      val evValue = num(it) / 1_000.0
      val min = intOf(range.lower, 0) * stepValue
      val max = intOf(range.upper, 0) * stepValue
      // min/max order the bounds before coerceIn, which requires the lower bound first.
      val nextBias = (evValue.coerceIn(min(min, max), max(min, max)) / stepValue).roundToInt()
      biasSteps = nextBias
      manualExposureActive = false
      builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, nextBias)
      val appliedEvMillis = (nextBias * stepValue * 1_000).roundToInt()
      results += entry("exposureEvMillis", statusFor(appliedEvMillis, num(it).roundToInt()),
        appliedEvMillis.toDouble(),
        if (appliedEvMillis != num(it).roundToInt()) "设备只能达成 ${appliedEvMillis/1_000.0} 档" else null)
    }

    // Aperture is never written. The entry is always unsupported and, for a lens with several
    // f-numbers, reports the closest one: 2.0 against [1.8, 2.4] reports 1.8.
    request["aperture"]?.let {
      val fNumbers = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList() ?: emptyList()
      val requestedF = num(it)
      if (fNumbers.size < 2) {
        results += entry("aperture", "unsupported", null, "镜头为固定光圈")
      } else {
        val nearestF = fNumbers.minByOrNull { candidate -> kotlin.math.abs(candidate - requestedF) }
        val current = nearestF?.toDouble() ?: requestedF
        results += entry("aperture", "unsupported", current,
          "Android 公开 API 不允许写入光圈，本机可用档位为 " + fNumbers.joinToString { f -> f.toString() })
      }
    }

    request["focusDiopters"]?.let {
      // A minimum focus distance of 0 or missing is treated as no manual focus; otherwise
      // the request is clamped to 0..minimum diopters and AF is turned off.
      val minimumFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
      if (minimumFocus <= 0f) {
        results += entry("focusDiopters", "unsupported", null, "镜头不支持手动对焦")
        return@let
      }
      val requested = num(it).toFloat()
      val value = requested.coerceIn(0f, minimumFocus)
      focusDiopters = value
      builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
      builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value)
      results += entry("focusDiopters", statusFor(value.toDouble(), requested.toDouble()), value.toDouble(), null)
    }

    request["zoom"]?.let {
      // A maximum of 1 or missing means no zoom headroom; otherwise the request is clamped
      // to 1..maxZoom.
      val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
      if (maxZoom <= 1f) {
        results += entry("zoom", "unsupported", null, "设备没有数字变焦余量")
        return@let
      }
      val requested = num(it).toFloat()
      val value = requested.coerceIn(1f, maxZoom)
      zoomValue = value
      applyZoom(builder, value)
      results += entry("zoom", statusFor(value.toDouble(), requested.toDouble()), value.toDouble(), null)
    }

    // Advanced keys are applied last, after every basic key above, with the same
    // characteristics.
    applyAdvancedInto(builder, request, results, characteristics)
  }

  /**
   * Maps a string option to a constant through toConstant. An unknown name reports the accepted
   * names, and a constant missing from available reports the device's names through toName,
   * dropping constants with no name. A null available list allows any known constant.
   */
  private fun enumField(
    request: Map<String, Any?>,
    key: String,
    field: String,
    builder: CaptureRequest.Builder,
    target: CaptureRequest.Key<Int>,
    available: IntArray?,
    toConstant: Map<String, Int>,
    toName: Map<Int, String>,
    results: MutableList<Map<String, Any?>>,
  ) {
    val name = request[key] as? String ?: return
    val value = toConstant[name]
    if (value == null) {
      results += entry(field, "unsupported", null, "$key 没有 $name 这一档，可选 ${toConstant.keys.joinToString("/")}")
      return
    }
    if (available != null && value !in available) {
      results += entry(
        field, "unsupported", null,
        "本机不支持 $name，可选 ${available.toList().mapNotNull { toName[it] }.joinToString("/")}",
      )
      return
    }
    builder.set(target, value)
    // The applied value is reported as the numeric constant, not the name.
    results += entry(field, "applied", value.toDouble(), null)
  }

  private fun availableModes(chars: CameraCharacteristics, key: CameraCharacteristics.Key<IntArray>): IntArray? {
    // Null when the device does not report the key.
    return chars.get(key)
  }

  /**
   * Prefers HIGH_QUALITY, then FAST. With no reported list it returns HIGH_QUALITY, and with a
   * list containing neither it still returns FAST.
   */
  private fun autoColorCorrectionMode(chars: CameraCharacteristics): Int {
    val modes = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) availableModes(chars, CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES) else null) ?: return CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY
    return listOf(
      CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY,
      CaptureRequest.COLOR_CORRECTION_MODE_FAST,
    ).firstOrNull(modes::contains) ?: CaptureRequest.COLOR_CORRECTION_MODE_FAST
  }

  /*
   * Turns a map of requested camera settings into values on a Camera2 CaptureRequest.Builder, checks
   * each one against the device's CameraCharacteristics, and appends one result entry per field to a
   * list the caller owns. Camera2Session keeps state between calls: the manual exposure and ISO, the
   * colour temperature, the gains, the zoom, and whether manual exposure is active. A later request
   * can therefore reuse values chosen earlier. Inside applyAdvancedInto the order of steps matters.
   * The AWB result must already be in the list before the colour-correction reset reads it. The
   * colour-temperature step runs after the AWB mode is written, so its own CONTROL_AWB_MODE value is
   * the one left in the builder.
   */
  // 把高级采集设置（AE/AF/AWB、各枚举模式、锁定、防抖、帧率区间、色温、变焦）写入请求，
  // 并把每一项的结果记进 results。
  private fun applyAdvancedInto(
    builder: CaptureRequest.Builder,
    request: Map<String, Any?>,
    results: MutableList<Map<String, Any?>>,
    chars: CameraCharacteristics,
  ) {
    // This is read before enumField runs, so the manual-exposure switch below reacts to the raw
    // requested value whether or not enumField accepted it.
    val aeModeValue = request["aeMode"]
    enumField(request, "aeMode", "aeMode", builder, CaptureRequest.CONTROL_AE_MODE,
      availableModes(chars, CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES),
      Camera2Enums.aeMode, Camera2Enums.aeModeNames, results)
    if (aeModeValue != null) {
      // OFF 时把上一次保存过的曝光和 ISO 喂回去，没有就用兜底值。
      manualExposureActive = aeModeValue == "OFF"
      // When the value is OFF, sensor exposure and sensitivity are always written explicitly, so
      // the request never leaves them unset; any other value only clears the flag and leaves both
      // keys untouched.
      if (manualExposureActive) {
        builder.set(
          CaptureRequest.SENSOR_EXPOSURE_TIME,
          exposureNanosValue ?: fallbackExposure(chars),
        )
        builder.set(
          CaptureRequest.SENSOR_SENSITIVITY,
          isoValue ?: fallbackIso(chars),
        )
      }
    }
    enumField(request, "afMode", "afMode", builder, CaptureRequest.CONTROL_AF_MODE,
      availableModes(chars, CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
      Camera2Enums.afMode, Camera2Enums.afModeNames, results)
    enumField(request, "awbMode", "awbMode", builder, CaptureRequest.CONTROL_AWB_MODE,
      availableModes(chars, CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES),
      Camera2Enums.awbMode, Camera2Enums.awbModeNames, results)
    // 只有非 OFF 的 AWB 请求被应用后，才清掉手动色温/增益，色彩校正回到自动模式。
    val awbValue = request["awbMode"] as? String
    if (awbValue != null && awbValue != "OFF" &&
      results.any { it["field"] == "awbMode" && it["status"] == "applied" }
    ) {
      gainsValue = null
      colorTemperatureValue = null
      builder.set(
        CaptureRequest.COLOR_CORRECTION_MODE,
        autoColorCorrectionMode(chars),
      )
      // Both the builder keys and the stored fields are cleared together, so the session state
      // matches what the request now carries.
      builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, null)
    }

    // 其余各项枚举按本机可用模式写入。
    enumField(request, "antibandingMode", "antibandingMode", builder, CaptureRequest.CONTROL_AE_ANTIBANDING_MODE,
      availableModes(chars, CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES),
      Camera2Enums.aeAntibandingMode, Camera2Enums.aeAntibandingModeNames, results)
    enumField(request, "tonemapMode", "tonemapMode", builder, CaptureRequest.TONEMAP_MODE,
      availableModes(chars, CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES),
      Camera2Enums.tonemapMode, Camera2Enums.tonemapModeNames, results)
    enumField(request, "noiseReductionMode", "noiseReductionMode", builder, CaptureRequest.NOISE_REDUCTION_MODE,
      availableModes(chars, CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES),
      Camera2Enums.noiseReductionMode, Camera2Enums.noiseReductionModeNames, results)
    enumField(request, "edgeMode", "edgeMode", builder, CaptureRequest.EDGE_MODE,
      availableModes(chars, CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES),
      Camera2Enums.edgeMode, Camera2Enums.edgeModeNames, results)
    enumField(request, "effectMode", "effectMode", builder, CaptureRequest.CONTROL_EFFECT_MODE,
      availableModes(chars, CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS),
      Camera2Enums.effectMode, Camera2Enums.effectModeNames, results)
    enumField(request, "aberrationMode", "aberrationMode", builder, CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE,
      availableModes(chars, CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES),
      Camera2Enums.aberrationMode, Camera2Enums.aberrationModeNames, results)
    enumField(request, "shadingMode", "shadingMode", builder, CaptureRequest.SHADING_MODE,
      availableModes(chars, CameraCharacteristics.SHADING_AVAILABLE_MODES),
      Camera2Enums.shadingMode, Camera2Enums.shadingModeNames, results)
    enumField(request, "hotPixelMode", "hotPixelMode", builder, CaptureRequest.HOT_PIXEL_MODE,
      availableModes(chars, CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES),
      Camera2Enums.hotPixelMode, Camera2Enums.hotPixelModeNames, results)
    enumField(request, "distortionMode", "distortionMode", builder, CaptureRequest.DISTORTION_CORRECTION_MODE,
      availableModes(chars, CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES),
      Camera2Enums.distortionCorrectionMode, Camera2Enums.distortionCorrectionModeNames, results)
    enumField(request, "opticalStabilizationMode", "opticalStabilizationMode", builder, CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
      availableModes(chars, CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION),
      Camera2Enums.opticalStabilizationMode, Camera2Enums.opticalStabilizationModeNames, results)
    enumField(request, "faceDetectMode", "faceDetectMode", builder, CaptureRequest.STATISTICS_FACE_DETECT_MODE,
      availableModes(chars, CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES),
      Camera2Enums.faceDetectMode, Camera2Enums.faceDetectModeNames, results)
    enumField(request, "testPatternMode", "testPatternMode", builder, CaptureRequest.SENSOR_TEST_PATTERN_MODE,
      availableModes(chars, CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES),
      Camera2Enums.testPatternMode, Camera2Enums.testPatternModeNames, results)

    // Recorded as 1.0 or 0.0 so the result value stays numeric, like the other entries.
    request["aeLock"]?.let {
      builder.set(CaptureRequest.CONTROL_AE_LOCK, truthy(it))
      results += entry("aeLock", "applied", if (truthy(it)) 1.0 else 0.0, null)
    }
    request["awbLock"]?.let {
      builder.set(CaptureRequest.CONTROL_AWB_LOCK, truthy(it))
      results += entry("awbLock", "applied", if (truthy(it)) 1.0 else 0.0, null)
    }
    request["videoStabilization"]?.let { value ->
      val modes = availableModes(chars, CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)
      val on = truthy(value)
      val mode = if (on) Camera2Enums.videoStabilizationMode["ON"] ?: 1 else Camera2Enums.videoStabilizationMode["OFF"] ?: 0
      // A null mode list counts as no restriction, so the mode is written. Only a reported list
      // that lacks the mode produces unsupported, and in that case the builder is left unchanged.
      if (modes != null && !modes.contains(mode)) {
        results += entry("videoStabilization", "unsupported", null, "本机没有视频防抖档")
      } else {
        builder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, mode)
        results += entry("videoStabilization", "applied", if (on) 1.0 else 0.0, null)
      }
    }
    request["fpsLower"]?.let { lowerValue ->
      // 在本机上报的区间里选落在 [fpsLower, fpsUpper] 内的一档；没有就选上限（再比下限）最高的一档，记 clamped。
      val available = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
      if (available != null && available.isNotEmpty()) {
        val lower = num(lowerValue).roundToInt()
        // A missing or non-numeric fpsUpper collapses the window to a single rate equal to the
        // rounded lower bound.
        val upper = (request["fpsUpper"] as? Number)?.toInt() ?: lower
        // Example: with ranges 15-30, 30-30 and 60-60, fpsLower 30 and no upper picks 30-30 as
        // applied. With fpsLower 24 no range matches, so the score upper*1000+lower (60060 beats
        // 30030 and 30015) picks 60-60 and the entry is clamped. The first match in the device's
        // order wins, not the tightest one.
        val pick = available.firstOrNull { it.lower >= lower && it.upper <= upper }
          ?: available.maxByOrNull { it.upper * 1000L + it.lower }
          ?: available[0]
        builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, pick)
        val satisfied = pick.lower >= lower && pick.upper <= upper
        results += entry(
          "fpsRange",
          if (satisfied) "applied" else "clamped",
          pick.lower.toDouble(),
          if (satisfied) null else "已就近选用 ${pick.lower}–${pick.upper} fps，本机可选 ${available.joinToString("/") { "${it.lower}-${it.upper}" }}",
        )
      } else {
        results += entry("fpsRange", "unsupported", null, "设备未上报可用帧率区间")
      }
    }
    request["colorTemperatureK"]?.let { value ->
      val target = num(value).roundToInt()
      // Below API level 36 only the entry is recorded; neither the builder nor the stored colour
      // temperature changes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
        results += entry("colorTemperatureK", "unsupported", null, "本机系统没有色温直调通路（Android 16 起才有），请用色温滑块")
      } else {
        val range = chars.get(CameraCharacteristics.COLOR_CORRECTION_COLOR_TEMPERATURE_RANGE)
        // Requires a reported range whose lower bound is below its upper bound, and requires
        // awbCanTurnOff to accept the device, because this path forces AWB off; otherwise nothing
        // is written to the builder.
        if (range != null && range.lower < range.upper && awbCanTurnOff(chars)) {
          // Example: with a range of 2500-10000K, a target of 12000 becomes 10000 and the note
          // quotes the range; a target of 5000 passes through unchanged with no note.
          val applied = target.coerceIn(range.lower, range.upper)
          // 关掉 AWB，改用色温直调，并清掉手动增益。
          gainsValue = null
          colorTemperatureValue = applied
          // This overrides any awbMode written earlier into the same builder, since the later set
          // wins.
          builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_OFF)
          builder.set(
            CaptureRequest.COLOR_CORRECTION_MODE,
            CaptureRequest.COLOR_CORRECTION_MODE_CCT,
          )
          builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, applied)
          builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, null)
          results += entry("colorTemperatureK", statusFor(applied, target), applied.toDouble(),
            if (applied != target) "设备色温范围 ${range.lower}–${range.upper}K" else null)
        } else {
          results += entry("colorTemperatureK", "unsupported", null, "本机没有公开可直调的色温范围，请用色温滑块")
        }
      }
    }
    request["zoomRatio"]?.let { value ->
      val maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
      val target = num(value).toFloat()
      // Below API level 30 neither the builder nor zoomValue changes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
        results += entry("zoomRatio", "unsupported", null, "本机系统不支持 CONTROL_ZOOM_RATIO，请用 zoom")
      } else {
        // Example: with a maxZoom of 8, a target of 0.5 becomes 1 and a target of 10 becomes 8;
        // the result carries both the clamped and the requested figures for statusFor to compare.
        val applied = target.coerceIn(1f, maxZoom)
        zoomValue = applied
        builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, applied)
        results += entry("zoomRatio", statusFor(applied.toDouble(), target.toDouble()), applied.toDouble(), null)
      }
    }
  }

  /*
   * Runs a Camera2 preview and still-capture pipeline, with every camera callback on one background
   * HandlerThread. configureSession builds a session from the preview surface and an optional JPEG
   * ImageReader. It fills a fresh TEMPLATE_PREVIEW builder with the view-side control fields, then
   * overlays the previous request's keys, and starts the builder repeating. Each completed frame
   * goes through readingCallback into readBack, which refreshes the volatile last* snapshot.
   * ensureImageReader creates or reuses the JPEG reader per generation; its listener passes each
   * image to writeJpeg and settles one queued capture. Holder and control fields are touched under
   * synchronized(this).
   */
  /** 设备是否支持关闭自动白平衡 */
  private fun awbCanTurnOff(chars: CameraCharacteristics): Boolean =
    (chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: IntArray(0))
      .contains(CameraMetadata.CONTROL_AWB_MODE_OFF)

  /** 手动 RGGB 增益：两个绿色通道共用同一增益 */
  private fun applyManualGains(builder: CaptureRequest.Builder, gains: Triple<Float, Float, Float>) {
    val chars = holder.characteristics
    // When characteristics are not loaded yet, or AWB cannot be turned off, the AWB mode is
    // left alone but the gains below are still written.
    if (chars != null && awbCanTurnOff(chars)) {
      builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
    }
    builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
    builder.set(
      CaptureRequest.COLOR_CORRECTION_GAINS,
      RggbChannelVector(gains.first, gains.second, gains.second, gains.third),
    )
  }

  /**
   * 把视图侧控制状态（曝光、白平衡、对焦、变焦、闪光、测光）复刻进一个预览请求构建器。
   * 调用方需持有 `synchronized(this)`。
   */
  private fun copyStateInto(builder: CaptureRequest.Builder) {
    // Manual mode: AE off, and only the non-null exposure and ISO values are set.
    if (manualExposureActive) {
      builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
      exposureNanosValue?.let { builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, it) }
      isoValue?.let { builder.set(CaptureRequest.SENSOR_SENSITIVITY, it) }
    } else {
      // Auto mode re-enables AE explicitly, so a copied AE-off key must come from the old
      // request.
      builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
      if (biasSteps != 0) {
        builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, biasSteps)
      }
    }
    gainsValue?.let { applyManualGains(builder, it) }
    colorTemperatureValue?.let { kelvin ->
      builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
      // 按色温（CCT）做色彩校正
      builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CaptureRequest.COLOR_CORRECTION_MODE_CCT)
      builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, kelvin)
    }
    focusDiopters?.let { diopters ->
      builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
      builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, diopters)
    }
    val zoom = zoomValue
    if (zoom > 1f) {
      applyZoom(builder, zoom)
    }
    // Flash and metering are written on every call, unlike the optional controls above.
    applyFlash(builder)
    applyMeteringInto(builder)
  }

  private fun applyFlash(builder: CaptureRequest.Builder) {
    builder.set(CaptureRequest.FLASH_MODE, flashModeToAndroid(flashValue))
  }

  /** 把 from 中的非空键值逐个拷入 to；目标不接受的键直接跳过。 */
  private fun copyKeysFrom(from: CaptureRequest, to: CaptureRequest.Builder) {
    // Only keys present in the built request are visited, and null values are skipped.
    for (key in from.keys) {
      @Suppress("UNCHECKED_CAST")
      val typedKey = key as CaptureRequest.Key<Any>
      val value = from[typedKey] ?: continue
      // A key the target rejects is skipped, so one unsupported key does not abort the whole
      // copy.
      try {
        to.set(typedKey, value)
      } catch (e: Exception) {
      }
    }
  }

  /** 按变焦倍率在有效像素阵列中居中裁切。 */
  private fun applyZoom(builder: CaptureRequest.Builder, ratio: Float) {
    // Without characteristics or an active array size, the crop region is left unchanged.
    val chars = holder.characteristics ?: return
    val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
    // 每侧裁掉的比例：总裁剪量的一半
    val factor = (1f - 1f / ratio) / 2f
    val dx = (active.width() * factor).roundToInt()
    val dy = (active.height() * factor).roundToInt()
    builder.set(
      CaptureRequest.SCALER_CROP_REGION,
      Rect(active.left + dx, active.top + dy, active.right - dx, active.bottom - dy),
    )
  }

  /** 会话就绪前，把每个控制器键报成 `closed`。返回 entry 列表。 */
  private fun closedResults(request: Map<String, Any?>): List<Map<String, Any?>> = request.map { (key, value) ->
    when (key) {
      // 白平衡以 { kelvin } 形式传入，报告为 whiteBalanceK
      "whiteBalance" -> entry("whiteBalanceK", "closed",
        (value as? Map<*, *>)?.let { num(it["kelvin"]) }, detail = "相机未初始化或预览未开启")
      else -> entry(key, "closed", num(value), detail = "相机未初始化或预览未开启")
    }
  }

  /**
   * 以预览 Surface（及可选的静态拍照 reader）建立捕获会话，配置成功后启动重复预览请求。
   * promise 非空时按结果 resolve / reject。
   */
  private fun configureSession(
    device: CameraDevice,
    previewSurface: Surface,
    reader: ImageReader?,
    promise: Promise?,
  ) {
    // The preview surface always comes first; the reader surface joins only when a reader is
    // given.
    val surfaces = mutableListOf<Surface>(previewSurface)
    if (reader != null) surfaces += reader.surface
    try {
      // The StateCallback runs on workerHandler, so onConfigured is serialized with the
      // frame callbacks.
      device.createCaptureSession(
        surfaces,
        object : CameraCaptureSession.StateCallback() {
          override fun onConfigured(session: CameraCaptureSession) {
            // 替换旧会话，同时取出旧预览请求，供新请求继承其键值
            val oldRequest = synchronized(this@Camera2Session) {
              // The old session is closed before the new one is stored, so holder
              // never holds two sessions.
              holder.session?.close()
              holder.session = session
              // A live builder wins over lastPreviewRequest, so settings not yet
              // submitted carry over too.
              holder.previewRequest?.build() ?: lastPreviewRequest
            }
            val request = synchronized(this@Camera2Session) {
              // The new builder is published before targets and state are added;
              // restartRepeating takes the lock, so it sees it only after those
              // locked steps finish.
              device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).also {
                holder.previewRequest = it
              }
            }
            request.addTarget(previewSurface)
            // 先写入控制状态，再用旧请求的键值覆盖
            synchronized(this@Camera2Session) {
              copyStateInto(request)
              if (oldRequest != null) copyKeysFrom(oldRequest, request)
            }
            try {
              val built = request.build()
              // Every frame of this stream feeds readBack through readingCallback on
              // the worker thread.
              session.setRepeatingRequest(built, readingCallback, workerHandler)
              // Recorded only after setRepeatingRequest returns without throwing.
              synchronized(this@Camera2Session) { lastPreviewRequest = built }
              notifyGeometryInvalidated()
              promise?.resolve()
            } catch (e: Exception) {
              // On failure the new session stays in holder; only the promise is
              // rejected.
              promise?.reject("PREVIEW_FAILED", "预览启动失败：${e.message}", e)
            }
          }

          // Holder is untouched here; the old session was never replaced.
          override fun onConfigureFailed(failed: CameraCaptureSession) {
            promise?.reject("PREVIEW_FAILED", "预览会话配置失败", null)
          }
        },
        workerHandler,
      )
    } catch (e: Exception) {
      // Covers exceptions thrown synchronously by createCaptureSession itself, before any
      // callback.
      promise?.reject("PREVIEW_FAILED", "预览会话创建失败：${e.message}", e)
    }
  }

  /** 用最新 previewRequest 重装重复预览流 */
  private fun restartRepeating() {
    // Session and builder are read together under the lock, then used outside it so camera
    // calls never hold the monitor.
    val (session, builder) = synchronized(this) { holder.session to holder.previewRequest }
    // Before configureSession has run there is nothing to restart, and the call is a no-op.
    if (session == null || builder == null) return
    try {
      val built = builder.build()
      session.setRepeatingRequest(built, readingCallback, workerHandler)
      synchronized(this) { lastPreviewRequest = built }
    } catch (e: Exception) {
    }
  }

  /** 捕获回调拿到一帧元数据时更新快照 */
  private fun readBack(result: CaptureResult) {
    result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { lastExposureNanos = it }
    result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { lastIso = it }
    result.get(CaptureResult.SENSOR_FRAME_DURATION)?.let { lastFrameDurationNanos = it }
    // frameNumber is always present on a result, so no null check is needed.
    lastFrameNumber = result.frameNumber
    lastSensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L
    result.get(CaptureResult.LENS_FOCUS_DISTANCE)?.let { lastFocusDistance = it }
    result.get(CaptureResult.LENS_APERTURE)?.let { lastAperture = it }
    result.get(CaptureResult.CONTROL_AE_STATE)?.let { lastAeState = it }
    result.get(CaptureResult.CONTROL_AF_STATE)?.let { lastAfState = it }
    result.get(CaptureResult.CONTROL_AE_MODE)?.let { lastAeMode = it }
    result.get(CaptureResult.CONTROL_AF_MODE)?.let { lastAfMode = it }
    result.get(CaptureResult.CONTROL_AWB_MODE)?.let { lastAwbMode = it }
    result.get(CaptureResult.FLASH_MODE)?.let { lastFlashMode = it }
    result.get(CaptureResult.TONEMAP_MODE)?.let { lastTonemapMode = it }
    result.get(CaptureResult.NOISE_REDUCTION_MODE)?.let { lastNoiseReductionMode = it }
    result.get(CaptureResult.CONTROL_AE_ANTIBANDING_MODE)?.let { lastAntibandingMode = it }
    result.get(CaptureResult.EDGE_MODE)?.let { lastEdgeMode = it }
    result.get(CaptureResult.SENSOR_TEST_PATTERN_MODE)?.let { lastTestPatternMode = it }
    result.get(CaptureResult.STATISTICS_FACES)?.let { lastFaceCount = it.size }
    result.get(CaptureResult.COLOR_CORRECTION_GAINS)?.let {
      // Stored in [R, Geven, Godd, B] order, matching the field's comment.
      lastGains = floatArrayOf(it.red, it.greenEven, it.greenOdd, it.blue)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
      result.get(CaptureResult.COLOR_CORRECTION_COLOR_TEMPERATURE)?.let {
        lastColorTemperature = it
      }
    }
    result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)?.let { lastAppliedBiasSteps = it }
    result.get(CaptureResult.SCALER_CROP_REGION)?.let { lastCropWidth = it.width() }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      result.get(CaptureResult.CONTROL_ZOOM_RATIO)?.let { lastZoomRatio = it }
    }
  }

  /**
   * 建一个真拍照 ImageReader：同一 generation 内复用已有 reader，
   * 否则按 JPEG 输出尺寸从大到小逐个尝试创建。返回 null 表示不可用。
   */
  private fun ensureImageReader(): ImageReader? {
    // No reader can be built before characteristics are known.
    val chars = synchronized(this) { holder.characteristics } ?: return null
    val gen = synchronized(this) { generation }
    val cached = synchronized(this) { if (stillGeneration == gen) holder.imageReader else null }
    // Reuse requires the slot's generation to still match after the locked read.
    if (cached != null && stillGeneration == gen) return cached
    cached?.close()
    val sizes = stillSizeCandidates(chars)
    var newReader: ImageReader? = null
    var newSize: Size? = null
    // Sizes come largest first; the first one ImageReader.newInstance accepts wins, and a
    // throw moves on to the next smaller size.
    for (size in sizes) {
      // maxImages=2
      val created = runCatching {
        ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2)
      }.getOrNull()
      if (created != null) {
        newReader = created
        newSize = size
        break
      }
    }
    val reader = newReader
    val size = newSize
    // With no usable size, the slot is cleared so later calls retry instead of reusing a stale
    // reader.
    if (reader == null || size == null) {
      // 没有可用尺寸：清空静态拍照槽
      synchronized(this) {
        holder.imageReader = null
        stillSize = null
        stillGeneration = -1
      }
      return null
    }
    reader.setOnImageAvailableListener({ r: ImageReader ->
      while (true) {
        // Drains every queued image in one callback; a null from acquireNextImage ends the
        // loop.
        val image = r.acquireNextImage() ?: break
        try {
          if (pendingCaptures.isEmpty()) {
            // 无 in-flight 拍照，不浪费 CPU 算水印（无人读走 bytes）
            continue
          }
          val captured = writeJpeg(image)
          // Each processed image settles exactly one pending capture, whether it
          // succeeds or fails.
          drainOneCapture(captured)
        } catch (e: Exception) {
          // 单帧处理失败时仍结算队列，避免调用方一直等待
          drainOneCapture(null)
        } finally {
          // Closing in finally returns the buffer to the reader even on the skip or
          // error paths; the reader holds only two images.
          image.close()
        }
      }
    }, workerHandler)
    // Reader, size and generation are stored together so the reuse check sees a consistent
    // slot.
    synchronized(this) { holder.imageReader = reader; stillSize = size; stillGeneration = gen }
    return reader
  }

  /** 列出 JPEG 输出尺寸，去重后从大到小排序。 */
  private fun stillSizeCandidates(chars: CameraCharacteristics): List<Size> {
    // Without a stream configuration map the list is empty, and ensureImageReader returns
    // null.
    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
    val sizes = map.getOutputSizes(ImageFormat.JPEG).orEmpty()
    // Area is computed as a Long so width × height cannot overflow; 4000×3000 = 12,000,000
    // sorts ahead of 1920×1080 = 2,073,600.
    return sizes.distinct().sortedByDescending { it.width.toLong() * it.height }
  }

  private fun writeJpeg(image: Image): Map<String, Any?> {
    // The encoded JPEG bytes are read from the first plane's buffer, from its position to its
    // limit.
    val jpegBytes = image.planes[0].buffer.let { buf -> ByteArray(buf.remaining()).also { buf.get(it) } }
    // The camera subfolder of the cache dir is created on first use.
    val dir = File(context.cacheDir, "camera").apply { if (!exists()) mkdirs() }
    val out = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
    // ISO, exposure and aperture come from the latest snapshot readBack wrote, read together
    // under the lock.
    val (iso, exposure, f) = synchronized(this) { Triple(lastIso, lastExposureNanos, lastAperture) }
    val watermarked = WatermarkRenderer.apply(jpegBytes, image.width, image.height, iso, exposure, f)
    // use closes the stream even if the write throws.
    FileOutputStream(out).use { it.write(watermarked.bytes) }
    // 把最终 JPEG 存入相册
    val (galleryPath, galleryUri) = saveToGallery(out.name, watermarked.bytes)
    // The returned map carries the cache path, the watermarked dimensions, the gallery
    // location and any watermark error.
    return captureMap(out.absolutePath, watermarked.width, watermarked.height, 0, galleryPath, galleryUri, watermarked.error)
  }

  /*
   * Camera2Session keeps the state of one Camera2 session: the manual settings asked for (ISO,
   * shutter, white balance, zoom, focus, metering, crop) and volatile copies of the values the
   * camera last reported for a frame. A HandlerThread made at construction backs workerHandler,
   * which runs capture timeouts. Each still capture waits as a callback in pendingCaptures, and
   * CaptureWaiter settles its Expo Promise exactly once, whether that callback is drained, times out
   * or fails. resetParameters puts every field back to its default or "not reported" value. The
   * companion object turns CameraCharacteristics into a capabilities map and builds the plain maps
   * handed back through promises.
   */
  /**
   * The result is a pair of (content URI string, error message), and exactly one side is
   * non-null. RELATIVE_PATH and IS_PENDING only exist from Android Q on, hence the version gate.
   * The row is created with IS_PENDING=1 so the half-written image stays hidden until its bytes
   * are in, and then it is flipped to 0.
   */
  private fun saveToGallery(displayName: String, bytes: ByteArray): Pair<String?, String?> {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return null to "本机 Android ${Build.VERSION.SDK_INT} 不支持媒体库直插，照片只在应用目录"
    }
    val resolver = context.contentResolver
    val values = ContentValues().apply {
      put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
      put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
      put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/LightShadow")
      put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
      put(MediaStore.Images.Media.IS_PENDING, 1)
    }
    // If insert gives null, nothing was created, so the function returns the error pair
    // without any cleanup.
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
      ?: return null to "相册没收下这张照片：媒体库拒绝建记录"
    return try {
      // A null stream becomes an IOException so it takes the same catch path, which deletes
      // the row just inserted.
      resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("媒体库没给出可写的输出流")
      // Clearing first makes the update send only IS_PENDING=0, not the name, MIME type and
      // path again.
      values.clear()
      values.put(MediaStore.Images.Media.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
      uri.toString() to null
    } catch (exception: Exception) {
      // Deleting on any failure keeps a pending, empty entry from being left in the media
      // store.
      resolver.delete(uri, null, null)
      null to "相册写入失败：${exception.message ?: exception.javaClass.simpleName}"
    }
  }

  /**
   * Only the oldest waiter gets this payload. If the queue is empty, the payload is dropped.
   */
  private fun drainOneCapture(payload: Map<String, Any?>?) {
    val complete = pendingCaptures.poll() ?: return
    complete(payload)
  }

  /**
   * Null tells each waiter there is no photo. CaptureWaiter.finish turns that into an empty
   * captureMap instead of a rejection.
   */
  private fun drainAllCaptures() {
    while (true) {
      val complete = pendingCaptures.poll() ?: return
      complete(null)
    }
  }

  /**
   * Requested settings and reported values are both cleared. That way the fallbacks below start
   * from the camera characteristics, not from frames of an earlier session.
   */
  private fun resetParameters() {
    manualExposureActive = false
    isoValue = null
    exposureNanosValue = null
    gainsValue = null
    colorTemperatureValue = null
    lastPreviewRequest = null
    biasSteps = 0
    focusDiopters = null
    zoomValue = 1f
    flashValue = "off"
    meteringMode = "evaluative"
    meterPointX = null
    meterPointY = null
    cropLeft = 0f
    cropTop = 0f
    cropWidth = 1f
    cropHeight = 1f
    previewRotation = 0
    previewMirrored = false
    stillSize = null
    stillGeneration = -1
    lastExposureNanos = 0
    lastIso = 0
    lastFrameNumber = -1
    lastSensorTimestamp = 0
    lastFrameDurationNanos = 0
    lastFocusDistance = 0f
    lastAperture = 0f
    lastZoomRatio = 0f
    lastColorTemperature = 0
    lastGains = null
    lastAppliedBiasSteps = null
    lastCropWidth = 0
    lastAeState = -1
    lastAfState = -1
    lastAeMode = -1
    lastAfMode = -1
    lastAwbMode = -1
    lastFlashMode = -1
    lastTonemapMode = -1
    lastNoiseReductionMode = -1
    lastAntibandingMode = -1
    lastEdgeMode = -1
    lastTestPatternMode = -1
    lastFaceCount = 0
  }

  /**
   * The reported exposure wins, then the requested one, then 0. For example, lastExposureNanos 0
   * with exposureNanosValue 10_000_000 gives 10 ms.
   */
  private fun currentExposureNanos(): Long = if (lastExposureNanos > 0) lastExposureNanos else exposureNanosValue ?: 0L

  /**
   * If the characteristics give no exposure range, the floor is 100_000 ns (0.1 ms).
   */
  private fun minExposureNanos(chars: CameraCharacteristics): Long =
    chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.lower?.toLong()
      ?: 100_000L

  /**
   * This takes the larger of the exposure range's upper bound (or 1 s) and the max frame
   * duration (or 0). For example, an upper bound of 0.5 s with a max frame duration of 0.8 s
   * gives 0.8 s.
   */
  private fun maxExposureNanos(chars: CameraCharacteristics): Long =
    maxOf(
      chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.upper?.toLong()
        ?: 1_000_000_000L,
      chars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION) ?: 0L
    )

  /**
   * Without a reported exposure, 33 ms is clamped into the sensor range. With a range of
   * 100_000..20_000_000 ns, the result is 20_000_000.
   */
  private fun fallbackExposure(chars: CameraCharacteristics): Long =
    if (lastExposureNanos > 0) lastExposureNanos
    else clampLong(33_000_000L, minExposureNanos(chars), maxExposureNanos(chars))

  /**
   * Without a reported ISO, this uses the lowest sensitivity the sensor supports, or 100 if no
   * range is given.
   */
  private fun fallbackIso(chars: CameraCharacteristics): Int =
    if (lastIso > 0) lastIso
    else chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.lower
      ?: 100

  /**
   * Any facing other than "front" selects the back lens. An exception while listing cameras
   * gives null, and a camera whose characteristics throw is skipped. The first match in list
   * order is returned.
   */
  private fun findCameraId(facing: String): String? {
    val targetFacing = if (facing == "front") {
      CameraCharacteristics.LENS_FACING_FRONT
    } else {
      CameraCharacteristics.LENS_FACING_BACK
    }
    val ids = try {
      cameraManager.cameraIdList
    } catch (exception: Exception) {
      return null
    }
    return ids.firstOrNull { id ->
      val chars = try {
        cameraManager.getCameraCharacteristics(id)
      } catch (exception: Exception) {
        return@firstOrNull false
      }
      chars.get(CameraCharacteristics.LENS_FACING) == targetFacing
    }
  }

  // 一次拍照的等待者：成功、超时或失败都只结算一次 promise。
  private inner class CaptureWaiter(private val promise: Promise) {
    /**
     * This stays null until arm runs, so finish and fail only cancel a timeout that was
     * actually posted.
     */
    private var timeout: Runnable? = null
    /**
     * compareAndSet lets only the first of timeout, result or failure settle the promise. Any
     * later call returns without effect.
     */
    private val settled = AtomicBoolean(false)
    /**
     * The lambda is made once, so pendingCaptures.remove(slot) can find the exact value that
     * was queued.
     */
    val slot: (Map<String, Any?>?) -> Unit = { map -> finish(map) }

    /**
     * The timeout runs on workerHandler and settles as finish(null), the same outcome as a
     * drained capture with no photo.
     */
    fun arm(timeoutMillis: Long) {
      val runnable = Runnable { finish(null) }
      timeout = runnable
      workerHandler.postDelayed(runnable, timeoutMillis)
    }

    /**
     * A null payload (timeout or drainAllCaptures) calls restartRepeating only when no other
     * waiter is left, while a real payload never does. Null resolves as captureMap(null, 0, 0,
     * 0), so the caller sees a result with no path rather than an error.
     */
    fun finish(payload: Map<String, Any?>?) {
      if (!settled.compareAndSet(false, true)) return
      timeout?.let { workerHandler.removeCallbacks(it) }
      pendingCaptures.remove(slot)
      if (payload == null && pendingCaptures.isEmpty()) {
        restartRepeating()
      }
      promise.resolve(payload ?: captureMap(null, 0, 0, 0))
    }

    /**
     * Unlike finish, this calls restartRepeating whenever the queue is empty, and it rejects
     * with CAPTURE_FAILED instead of resolving.
     */
    fun fail(error: Exception) {
      if (!settled.compareAndSet(false, true)) return
      timeout?.let { workerHandler.removeCallbacks(it) }
      pendingCaptures.remove(slot)
      if (pendingCaptures.isEmpty()) {
        restartRepeating()
      }
      promise.reject("CAPTURE_FAILED", "拍照失败：${error.message}", error)
    }
  }

  companion object {
    /**
     * Manual exposure needs both the MANUAL_SENSOR capability and AE mode OFF. ISO and shutter
     * support also need a reported range, or, for the shutter, a max frame duration. Missing
     * values fall back to fixed defaults such as ISO 100..3200.
     */
    fun buildCapabilities(chars: CameraCharacteristics, facing: String): Map<String, Any> {
      val isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
      val exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
      val biasRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
      val biasStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
      val maxFrameDuration = longOf(chars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION), 0L)
      val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.toList().orEmpty()
      val aeModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)?.toList().orEmpty()
      val afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toList().orEmpty()
      val colorCorrectionModes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA)
        chars.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES)?.toList().orEmpty() else emptyList()
      val apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList().orEmpty()
      val maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
      val minFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
      val manualSensor =
        capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) &&
          aeModes.contains(CameraCharacteristics.CONTROL_AE_MODE_OFF)
      // White balance needs both the TRANSFORM_MATRIX color correction mode and AWB mode
      // OFF. A missing AWB list counts as empty.
      val supportsWhiteBalance =
        colorCorrectionModes.contains(CameraCharacteristics.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX) &&
          (chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: IntArray(0))
            .contains(CameraCharacteristics.CONTROL_AWB_MODE_OFF)
      // The Kelvin limits and supportsVariableAperture are constants here, not read from the
      // characteristics. maxExposureNanos follows the same larger-of rule as the instance
      // method.
      return mapOf(
        "supportsManualExposure" to manualSensor,
        "supportsManualIso" to (manualSensor && isoRange != null),
        "supportsManualShutter" to (manualSensor && (exposureRange != null || maxFrameDuration > 0L)),
        "supportsWhiteBalance" to supportsWhiteBalance,
        "supportsVariableAperture" to false,
        "supportsManualFocus" to
          (minFocusDistance > 0f && afModes.contains(CameraCharacteristics.CONTROL_AF_MODE_OFF)),
        "supportsFlash" to (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true),
        "minIso" to intOf(isoRange?.lower, 100),
        "maxIso" to intOf(isoRange?.upper, 3200),
        "minExposureNanos" to longOf(exposureRange?.lower, 100_000L),
        "maxExposureNanos" to max(longOf(exposureRange?.upper, 1_000_000_000L), maxFrameDuration),
        "apertures" to apertures.map { it.toDouble() }.sorted(),
        "minWhiteBalanceK" to 2500,
        "maxWhiteBalanceK" to 10000,
        "minExposureBiasEvMillis" to biasEvMillis(biasRange, biasStep, true),
        "maxExposureBiasEvMillis" to biasEvMillis(biasRange, biasStep, false),
        "maxFocusDiopters" to minFocusDistance.toDouble(),
        "minZoom" to 1.0,
        "maxZoom" to maxZoom.toDouble(),
        "sensorOrientation" to intOf(chars.get(CameraCharacteristics.SENSOR_ORIENTATION), 0),
        "facing" to facing
      )
    }

    /**
     * The compensation step count times the step size gives EV, which is scaled by 1000 and
     * rounded. With a range of -12..12 and a step of 1/6, the lower end is -2000 and the upper
     * end 2000. If either value is missing, the result is 0.
     */
    private fun biasEvMillis(range: Range<*>?, step: Rational?, useLower: Boolean): Int {
      if (range != null && step != null) {
        return (intOf(if (useLower) range.lower else range.upper, 0) * step.toDouble() * 1000.0).roundToInt()
      }
      return 0
    }

    // 各通道先保底 0.01，再按最小通道归一并限制在 1..8。
    private fun normalizeGains(red: Float, green: Float, blue: Float): Triple<Float, Float, Float> {
      val gains = listOf(max(red, 0.01f), max(green, 0.01f), max(blue, 0.01f))
      val floor = gains.minOrNull() ?: 1f
      val scaled = gains.map { (it / floor).coerceIn(1f, 8f) }
      return Triple(scaled[0], scaled[1], scaled[2])
    }

    /**
     * Anything that is not a Number, null included, reads as 0.0.
     */
    private fun num(value: Any?): Double = (value as? Number)?.toDouble() ?: 0.0

    private fun intOf(value: Any?, fallback: Int): Int = (value as? Number)?.toInt() ?: fallback

    private fun longOf(value: Any?, fallback: Long): Long = (value as? Number)?.toLong() ?: fallback

    private fun clampInt(value: Int, floor: Int, ceiling: Int): Int = min(max(value, floor), ceiling)

    private fun clampLong(value: Long, floor: Long, ceiling: Long): Long = min(max(value, floor), ceiling)

    /**
     * The comparison is numeric, so 400 and 400.0 count as applied. null against 0 also counts
     * as applied, since both read as 0.0.
     */
    private fun statusFor(applied: Any?, requested: Any?): String =
      if (num(applied) == num(requested)) "applied" else "clamped"

    /**
     * This builds one per-field result record. value and detail may be null.
     */
    private fun entry(field: String, status: String, value: Double?, detail: String?): Map<String, Any?> {
      val map = HashMap<String, Any?>()
      map["field"] = field
      map["status"] = status
      map["value"] = value
      map["detail"] = detail
      return map
    }

    /**
     * Both numbers are returned as Doubles, not Longs.
     */
    private fun responseMap(
      results: List<Map<String, Any?>>,
      exposureNanos: Long,
      generation: Long
    ): Map<String, Any> = mapOf(
      "results" to results,
      "exposureNanos" to exposureNanos.toDouble(),
      "generation" to generation.toDouble()
    )

    private fun infoMap(permission: String, capabilities: Map<String, Any?>?, generation: Long): Map<String, Any?> =
      mapOf(
        "permission" to permission,
        "capabilities" to capabilities,
        "generation" to generation.toDouble()
      )

    private fun meteringMap(applied: Boolean, mode: String, afMode: String?, detail: String?): Map<String, Any?> =
      mapOf(
        "applied" to applied,
        "mode" to mode,
        "afMode" to afMode,
        "detail" to detail
      )

    private fun levelMap(
      available: Boolean,
      pitchDegrees: Double,
      rollDegrees: Double,
      detail: String?
    ): Map<String, Any?> = mapOf(
      "available" to available,
      "pitchDegrees" to pitchDegrees,
      "rollDegrees" to rollDegrees,
      "detail" to detail
    )

    /**
     * The gallery and watermark fields default to null. finish uses captureMap(null, 0, 0, 0)
     * to mean "no photo".
     */
    private fun captureMap(
      path: String?,
      width: Int,
      height: Int,
      rotationDegrees: Int,
      galleryPath: String? = null,
      galleryError: String? = null,
      watermarkError: String? = null
    ): Map<String, Any?> = mapOf(
      "path" to path,
      "width" to width,
      "height" to height,
      "rotationDegrees" to rotationDegrees,
      "galleryPath" to galleryPath,
      "galleryError" to galleryError,
      "watermarkError" to watermarkError
    )

    /**
     * "on" maps to a single flash for the shot and "torch" to steady light. null or any other
     * string turns the flash off.
     */
    private fun flashModeToAndroid(mode: String?): Int = when (mode) {
      "on" -> CaptureRequest.FLASH_MODE_SINGLE
      "torch" -> CaptureRequest.FLASH_MODE_TORCH
      else -> CaptureRequest.FLASH_MODE_OFF
    }

    /*
     * Turns a camera's static CameraCharacteristics into a nested map of strings, numbers, lists and
     * maps that can be passed on as plain data. buildAdvancedInfo reads each characteristic once and
     * sends it through small private extension helpers. Those helpers turn integer mode codes into
     * names via Camera2Enums lookups, turn ranges into lower/upper maps, and turn size arrays into
     * sorted "WxH" strings. Keys the device lacks show up as null, as empty lists, or as a fixed
     * default. A private Holder groups nullable references to a device, its characteristics, an
     * ImageReader, a preview request builder and a capture session.
     */
    /** Loose boolean coercion: booleans as-is, non-zero numbers, and the strings `"true"` or `"1"`. */
    private fun truthy(value: Any?): Boolean = when (value) {
      is Boolean -> value
      is Number -> value.toInt() != 0
      is String -> value == "true" || value == "1"
      else -> false
    }

    /**
     * A missing key becomes an empty array, so the result is an empty list rather than null. Codes
     * with no entry in names are dropped by filterNotNull. For example, codes [0, 1, 99] where 99
     * is unmapped give a list of two names.
     */
    private fun CameraCharacteristics.modesOf(
      key: CameraCharacteristics.Key<IntArray>, names: Map<Int, String>,
    ): List<String> = (get(key) ?: intArrayOf()).map { names[it] }.filterNotNull()

    /**
     * A null array gives an empty list, and each Float is widened to Double, so the map never
     * holds Float values.
     */
    private fun FloatArray?.floatList(): List<Double> = this?.map(Float::toDouble).orEmpty()
    /**
     * Returns null when the range is missing; otherwise both ends become Doubles, so Range(-12,
     * 12) becomes {"lower": -12.0, "upper": 12.0}.
     */
    private fun Range<Int>?.intRange(): Map<String, Any>? =
      this?.let { mapOf("lower" to it.lower.toDouble(), "upper" to it.upper.toDouble()) }
    /**
     * Same shape as intRange for Long ranges such as exposure times in nanoseconds; very large
     * Long values may lose precision when turned into Double.
     */
    private fun Range<Long>?.longRange(): Map<String, Any>? =
      this?.let { mapOf("lower" to it.lower.toDouble(), "upper" to it.upper.toDouble()) }

    /** Sizes sorted largest-first as "WxH" strings. */
    private fun Array<Size>?.sizeList(): List<String> =
      this?.distinct()?.sortedByDescending { it.width * it.height }?.map { "${it.width}x${it.height}" }.orEmpty()

    /**
     * The capability map for a camera, read from `CameraCharacteristics`.
     *
     * These are the *static* capabilities.
     *
     * @param facing reported as-is under "facing".
     * @param stillSize the JPEG size currently in use, or `null`.
     */
    fun buildAdvancedInfo(
      chars: CameraCharacteristics,
      facing: String,
      stillSize: Size? = null,
    ): Map<String, Any?> {
      // May be null; the streams section then calls getOutputSizes through a null-safe chain, and
      // sizeList turns the resulting null into empty lists.
      val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
      // Built the same way as modesOf: a missing key gives an empty list, and codes without a name
      // are left out.
      val capabilities = (chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
        ?: intArrayOf()).map { Camera2Enums.availableCapabilitiesNames[it] }.filterNotNull()
      // Unlike intRange, these bounds stay Ints, so a [15, 30] range becomes {"lower": 15,
      // "upper": 30} with no Double conversion.
      val targetFpsRanges = (chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
        ?: emptyArray())
        .map { mapOf("lower" to it.lower, "upper" to it.upper) }
      // These four sensor values may each be null. Below, listOfNotNull then gives an empty list
      // instead of partial data, and pixelArray becomes a null string.
      val physicalSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
      val pixelArray = chars.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)
      val activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)
      val preCorrectionArray = chars.get(CameraCharacteristics.SENSOR_INFO_PRE_CORRECTION_ACTIVE_ARRAY_SIZE)
      // The key is read only on API 36 and up; below that the range is null. Because
      // supportsDirectKelvin also needs this range to be non-null, it can only be true from API
      // 36.
      val colorTempRangeK = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA)
        chars.get(CameraCharacteristics.COLOR_CORRECTION_COLOR_TEMPERATURE_RANGE).intRange() else null

      // Lookups whose key is missing use -1 as the Camera2Enums lookup value. Other missing
      // scalars fall back to defaults: minimum focus and hyperfocal distance to 0.0,
      // maxDigitalZoom to 1.0, and flash to false. The activeArray lists hold left, top, right and
      // bottom in that order. Stream sizes are listed largest area first, so 1920x1080 (2,073,600
      // px) comes before 1280x720 (921,600 px). jpegInUse is null when no stillSize is given.
      return mapOf(
        "facing" to facing,
        "hardwareLevel" to Camera2Enums.hardwareLevelNames[chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) ?: -1],
        "capabilities" to capabilities,
        "apiLevel" to Build.VERSION.SDK_INT,
        "ae" to mapOf(
          "modes" to chars.modesOf(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, Camera2Enums.aeModeNames),
          "antibandingModes" to chars.modesOf(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES, Camera2Enums.aeAntibandingModeNames),
          "priorityModes" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) chars.modesOf(CameraCharacteristics.CONTROL_AE_AVAILABLE_PRIORITY_MODES, Camera2Enums.aePriorityModeNames) else emptyList(),
          "targetFpsRanges" to targetFpsRanges,
          "compensationRangeSteps" to chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).intRange(),
          "compensationStepEv" to chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toDouble(),
        ),
        "af" to mapOf(
          "modes" to chars.modesOf(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, Camera2Enums.afModeNames),
        ),
        "awb" to mapOf(
          "modes" to chars.modesOf(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, Camera2Enums.awbModeNames),
          "colorCorrectionModes" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) chars.modesOf(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES, Camera2Enums.colorCorrectionModeNames) else emptyList(),
          "aberrationModes" to chars.modesOf(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, Camera2Enums.aberrationModeNames),
          "colorTemperatureRangeK" to colorTempRangeK,
          "supportsDirectKelvin" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && colorTempRangeK != null),
        ),
        "imageProcessing" to mapOf(
          "tonemapModes" to chars.modesOf(CameraCharacteristics.TONEMAP_AVAILABLE_TONE_MAP_MODES, Camera2Enums.tonemapModeNames),
          "tonemapMaxCurvePoints" to chars.get(CameraCharacteristics.TONEMAP_MAX_CURVE_POINTS),
          "noiseReductionModes" to chars.modesOf(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES, Camera2Enums.noiseReductionModeNames),
          "edgeModes" to chars.modesOf(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES, Camera2Enums.edgeModeNames),
          "effectModes" to chars.modesOf(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS, Camera2Enums.effectModeNames),
          "shadingModes" to chars.modesOf(CameraCharacteristics.SHADING_AVAILABLE_MODES, Camera2Enums.shadingModeNames),
          "hotPixelModes" to chars.modesOf(CameraCharacteristics.HOT_PIXEL_AVAILABLE_HOT_PIXEL_MODES, Camera2Enums.hotPixelModeNames),
          "distortionModes" to chars.modesOf(CameraCharacteristics.DISTORTION_CORRECTION_AVAILABLE_MODES, Camera2Enums.distortionCorrectionModeNames),
          "opticalStabilizationModes" to chars.modesOf(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, Camera2Enums.opticalStabilizationModeNames),
          "videoStabilizationModes" to chars.modesOf(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, Camera2Enums.videoStabilizationModeNames),
          "testPatternModes" to chars.modesOf(CameraCharacteristics.SENSOR_AVAILABLE_TEST_PATTERN_MODES, Camera2Enums.testPatternModeNames),
        ),
        "statistics" to mapOf(
          "faceDetectModes" to chars.modesOf(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES, Camera2Enums.faceDetectModeNames),
          "maxFaceCount" to chars.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT),
        ),
        "lens" to mapOf(
          "apertures" to chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES).floatList(),
          "focalLengthsMm" to chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS).floatList(),
          "filterDensities" to chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FILTER_DENSITIES).floatList(),
          "minFocusDistanceDiopters" to (chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)?.toDouble() ?: 0.0),
          "hyperfocalDistanceMm" to (chars.get(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE)?.toDouble() ?: 0.0),
          "focusDistanceCalibration" to Camera2Enums.focusDistanceCalibrationNames[chars.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION) ?: -1],
        ),
        "sensor" to mapOf(
          "orientation" to chars.get(CameraCharacteristics.SENSOR_ORIENTATION),
          "physicalSizeMm" to listOfNotNull(physicalSize?.width?.toDouble(), physicalSize?.height?.toDouble()),
          "pixelArray" to pixelArray?.let { "${it.width}x${it.height}" },
          "activeArray" to listOfNotNull(activeArray?.left, activeArray?.top, activeArray?.right, activeArray?.bottom),
          "preCorrectionActiveArray" to listOfNotNull(preCorrectionArray?.left, preCorrectionArray?.top, preCorrectionArray?.right, preCorrectionArray?.bottom),
          "whiteLevel" to chars.get(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL),
          "maxAnalogSensitivity" to chars.get(CameraCharacteristics.SENSOR_MAX_ANALOG_SENSITIVITY),
          "sensitivityRange" to chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE).intRange(),
          "exposureTimeRangeNanos" to chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE).longRange(),
          "maxFrameDurationNanos" to chars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION)?.toDouble(),
          "timestampSource" to Camera2Enums.timestampSourceNames[chars.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ?: -1],
        ),
        "zoom" to mapOf(
          "maxDigitalZoom" to (chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.toDouble() ?: 1.0),
          "supportsZoomRatio" to (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R),
        ),
        "flash" to mapOf(
          "available" to (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true),
        ),
        "streams" to mapOf(
          "preview" to map?.getOutputSizes(SurfaceTexture::class.java).sizeList(),
          "jpeg" to map?.getOutputSizes(ImageFormat.JPEG).sizeList(),
          "jpegInUse" to stillSize?.let { "${it.width}x${it.height}" },
        ),
      )
    }
  }

  /**
   * Groups the mutable camera references in one place; every field starts as null, and the
   * session sets and clears them under its own monitor.
   */
  private class Holder {
    /**
     * Nullable until the static characteristics for the chosen camera are stored.
     */
    var characteristics: CameraCharacteristics? = null
    var device: CameraDevice? = null
    /**
     * The ImageReader is kept alongside the session that may use it as an output surface.
     */
    var imageReader: ImageReader? = null
    /**
     * Stores a builder rather than a built request, so preview settings can still be changed and a
     * new request built from it.
     */
    var previewRequest: CaptureRequest.Builder? = null
    /**
     * Null until a capture session is stored; code that reads these fields must handle null for
     * every field.
     */
    var session: CameraCaptureSession? = null
  }
}
