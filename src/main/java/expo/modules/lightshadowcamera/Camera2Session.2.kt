/*
 * Runs one Camera2 camera for an Expo module. It starts and stops a repeating preview on a worker
 * handler and edits one shared preview request builder when exposure, flash or metering settings
 * change. It also reports the latest capture readings and a spirit level worked out from the
 * accelerometer. The device, session, characteristics and current builder live in the shared
 * holder, and reads and writes of them are synchronized on this instance. The capture callback and
 * the sensor listener are passed in, and readSensor and readLevel read back the "last" snapshot
 * fields. applyParams, setFlashMode and setMetering need a configured session; without one they
 * report that the camera is closed.
 */
package expo.modules.lightshadowcamera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Size
import android.view.Surface
import expo.modules.kotlin.Promise

class Camera2Session(
  private val context: Context,
  private val workerHandler: Handler,
  private val holder: Holder,
  private val readingCallback: CameraCaptureSession.CaptureCallback,
  private val levelListener: SensorEventListener,
) {
  /**
   * Preview target surface. startPreview waits until this is non-null and valid, and a newly
   * created builder in applyParams targets it.
   */
  @Volatile
  private var previewSurface: Surface? = null

  /**
   * Sent back with every applyParams and readSensor response.
   */
  @Volatile
  private var generation: Long = 0

  /**
   * Only the value "front" changes the rotation arithmetic.
   */
  private var facingName: String? = null

  private var stillSize: Size? = null

  /**
   * The requested values from here down to flashValue are echoed under "requested" by readSensor,
   * separate from what the camera reports.
   */
  private var manualExposureActive = false

  private var isoValue: Int? = null

  private var exposureNanosValue: Long? = null

  private var biasSteps: Int = 0

  private var focusDiopters: Float? = null

  private var zoomValue: Float = 1f

  private var flashValue: String? = null

  /**
   * setMetering keeps this value when a request has no mode.
   */
  private var meteringMode: String = "matrix"

  private var meterPointX: Float? = null

  private var meterPointY: Float? = null

  /**
   * Set to true as soon as a start attempt has a device. Cleared by stopPreview or when the
   * surface retries run out.
   */
  @Volatile
  private var previewWanted = false

  /**
   * Makes sure the accelerometer listener is registered only once, on the first readLevel call
   * that succeeds.
   */
  private var levelRegistered = false

  /**
   * Always 0, 90, 180 or 270, because setDeviceRotationDegrees snaps every value to one of these.
   */
  @Volatile
  private var deviceRotation: Int = 0

  /**
   * The fields from here to lastGains are capture snapshots that readSensor reads. The integer
   * modes and states are turned into names through the Camera2Enums tables.
   */
  @Volatile
  private var lastFrameNumber: Long = 0

  @Volatile
  private var lastSensorTimestamp: Long = 0

  @Volatile
  private var lastExposureNanos: Long = 0

  @Volatile
  private var lastFrameDurationNanos: Long = 0

  @Volatile
  private var lastIso: Int = 0

  @Volatile
  private var lastAperture: Float = 0f

  @Volatile
  private var lastFocusDistance: Float = 0f

  @Volatile
  private var lastZoomRatio: Float = 0f

  @Volatile
  private var lastColorTemperature: Int = 0

  @Volatile
  private var lastAppliedBiasSteps: Int? = null

  @Volatile
  private var lastFaceCount: Int = 0

  @Volatile
  private var lastAeState: Int = 0

  @Volatile
  private var lastAfState: Int = 0

  @Volatile
  private var lastAeMode: Int = 0

  @Volatile
  private var lastAfMode: Int = 0

  @Volatile
  private var lastAwbMode: Int = 0

  @Volatile
  private var lastFlashMode: Int = 0

  @Volatile
  private var lastTonemapMode: Int = 0

  @Volatile
  private var lastNoiseReductionMode: Int = 0

  @Volatile
  private var lastAntibandingMode: Int = 0

  @Volatile
  private var lastEdgeMode: Int = 0

  @Volatile
  private var lastTestPatternMode: Int = 0

  /**
   * Width of the last crop region. Zero means unknown, and cropZoomRatio then returns 0.
   */
  @Volatile
  private var lastCropWidth: Int = 0

  @Volatile
  private var lastGains: FloatArray? = null

  /**
   * Three-axis gravity vector used by readLevel. It stays null until the first reading arrives.
   */
  private var lastGravity: FloatArray? = null

  /**
   * The last request that applyParams sent successfully. Its keys seed any builder created
   * afterwards.
   */
  private var lastPreviewRequest: CaptureRequest? = null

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
}
