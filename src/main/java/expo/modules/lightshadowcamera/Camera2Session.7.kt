/*
 * Turns a camera's static CameraCharacteristics into a nested map of strings, numbers, lists and
 * maps that can be passed on as plain data. buildAdvancedInfo reads each characteristic once and
 * sends it through small private extension helpers. Those helpers turn integer mode codes into
 * names via Camera2Enums lookups, turn ranges into lower/upper maps, and turn size arrays into
 * sorted "WxH" strings. Keys the device lacks show up as null, as empty lists, or as a fixed
 * default. A private Holder groups nullable references to a device, its characteristics, an
 * ImageReader, a preview request builder and a capture session.
 */
package expo.modules.lightshadowcamera

import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.util.Range
import android.util.Size

/**
 * Holds no state of its own; the only instance-level piece is the private Holder type, so
 * buildAdvancedInfo can be called through the class without an instance.
 */
class Camera2Session {
  /**
   * All helpers here are private extensions used only while building the capability map, so they
   * take nothing from a live session.
   */
  companion object {
    /** Loose boolean coercion: booleans as-is, non-zero numbers, and the strings `"true"` or `"1"`. */
    private fun Any?.truthy(): Boolean = when (this) {
      is Boolean -> this
      is Number -> toInt() != 0
      is String -> this == "true" || this == "1"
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
      val colorTempRangeK = if (Build.VERSION.SDK_INT >= 36)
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
          "priorityModes" to chars.modesOf(CameraCharacteristics.CONTROL_AE_AVAILABLE_PRIORITY_MODES, Camera2Enums.aePriorityModeNames),
          "targetFpsRanges" to targetFpsRanges,
          "compensationRangeSteps" to chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE).intRange(),
          "compensationStepEv" to chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)?.toDouble(),
        ),
        "af" to mapOf(
          "modes" to chars.modesOf(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, Camera2Enums.afModeNames),
        ),
        "awb" to mapOf(
          "modes" to chars.modesOf(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, Camera2Enums.awbModeNames),
          "colorCorrectionModes" to chars.modesOf(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES, Camera2Enums.colorCorrectionModeNames),
          "aberrationModes" to chars.modesOf(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_ABERRATION_MODES, Camera2Enums.aberrationModeNames),
          "colorTemperatureRangeK" to colorTempRangeK,
          "supportsDirectKelvin" to (Build.VERSION.SDK_INT >= 33 && colorTempRangeK != null),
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
          "supportsZoomRatio" to (Build.VERSION.SDK_INT >= 30),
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
   * Groups the mutable camera references in one place; every field starts as null, and nothing
   * shown here sets them.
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
