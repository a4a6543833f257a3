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
package expo.modules.lightshadowcamera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.os.Build
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * One instance carries state across successive calls, so values chosen in one request can feed the
 * next, as the manual-exposure path shows.
 */
class Camera2Session {
  /**
   * A null value here means nothing has been stored yet; the exposure and ISO writes below then
   * use their fallbacks instead.
   */
  private var isoValue: Int? = null
  private var exposureNanosValue: Long? = null
  private var colorTemperatureValue: Int? = null
  private var gainsValue: Triple<Float, Float, Float>? = null
  /**
   * Starts at 1f, meaning no zoom; after a zoomRatio request it holds the clamped value that was
   * actually written, not the requested one.
   */
  private var zoomValue: Float = 1f
  private var manualExposureActive: Boolean = false

  // 把高级采集设置（AE/AF/AWB、各枚举模式、锁定、防抖、帧率区间、色温、变焦）写入请求，
  // 并把每一项的结果记进 results。
  private fun applyAdvancedInto(
    builder: CaptureRequest.Builder,
    request: Map<String, Any>,
    results: MutableList<Map<String, Any>>,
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
      builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, null)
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
      if (Build.VERSION.SDK_INT < 36) {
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
            3,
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
      if (Build.VERSION.SDK_INT < 30) {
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

}
