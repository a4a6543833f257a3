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

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import expo.modules.kotlin.Promise
import java.util.concurrent.ConcurrentLinkedQueue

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
  private val pendingCaptures: ConcurrentLinkedQueue<(Map<String, Any?>) -> Unit> = ConcurrentLinkedQueue()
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
              // 已被之后的 open / close 取代：关掉这台设备。
              opened.close()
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
}
