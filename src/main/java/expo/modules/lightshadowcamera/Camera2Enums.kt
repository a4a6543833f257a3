/*
 * Translates between string names and the integer constants that Android's Camera2 API uses for
 * capture-request modes, capture-result states and camera characteristics. Each topic has a
 * forward map from name to int, written with its names in alphabetical order. Each also has a
 * paired reverse getter that is built from the forward map by swapping every entry, so both
 * directions rest on one source. Forward lookups turn a name into a value for a request, and
 * reverse lookups turn an int read from a result or from characteristics back into a name. Nothing
 * here queries a device, so a value being listed says nothing about whether a given camera
 * supports it.
 */
package expo.modules.lightshadowcamera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult

/**
 * Camera2 enum lookup maps for converting string names ↔ Camera2 API int constants.
 */
object Camera2Enums {

  // -- Control AE modes --

  val aeMode = mapOf(
    "OFF" to CaptureRequest.CONTROL_AE_MODE_OFF,
    "ON" to CaptureRequest.CONTROL_AE_MODE_ON,
    "ON_ALWAYS_FLASH" to CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH,
    "ON_AUTO_FLASH" to CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH,
    "ON_AUTO_FLASH_REDEYE" to CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE,
    "ON_EXTERNAL_FLASH" to CaptureRequest.CONTROL_AE_MODE_ON_EXTERNAL_FLASH,
    "ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY" to CaptureRequest.CONTROL_AE_MODE_ON_LOW_LIGHT_BOOST_BRIGHTNESS_PRIORITY,
  )

  /**
   * This is a getter, so every read builds a fresh map, and a caller doing many lookups should
   * keep one copy. associate keeps the last key for a repeated value, so the swap is exact only
   * while the forward values stay distinct. For example,
   * aeModeNames[CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH] gives "ON_AUTO_FLASH", and an
   * unlisted int gives null.
   */
  val aeModeNames get() = aeMode.entries.associate { it.value to it.key }

  /**
   * States are CaptureResult constants, values that a result reports, and aeStateNames turns such
   * an int into its name. A name has meaning only within its own map: "INACTIVE" here and
   * "INACTIVE" in afState or awbState are looked up separately.
   */
  val aeState = mapOf(
    "CONVERGED" to CaptureResult.CONTROL_AE_STATE_CONVERGED,
    "FLASH_REQUIRED" to CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED,
    "INACTIVE" to CaptureResult.CONTROL_AE_STATE_INACTIVE,
    "LOCKED" to CaptureResult.CONTROL_AE_STATE_LOCKED,
    "PRECAPTURE" to CaptureResult.CONTROL_AE_STATE_PRECAPTURE,
    "SEARCHING" to CaptureResult.CONTROL_AE_STATE_SEARCHING,
  )

  /**
   * Reverse of aeState, rebuilt on every access like the other Names getters.
   */
  val aeStateNames get() = aeState.entries.associate { it.value to it.key }

  /**
   * Keys are plain strings, so "50HZ" and "60HZ" need no special handling, but lookups are
   * case-sensitive and must match exactly, so "50hz" finds nothing.
   */
  val aeAntibandingMode = mapOf(
    "50HZ" to CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ,
    "60HZ" to CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_60HZ,
    "AUTO" to CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_AUTO,
    "OFF" to CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_OFF,
  )

  /**
   * Maps an antibanding int back to its name, and an unlisted int returns null rather than a
   * default.
   */
  val aeAntibandingModeNames get() = aeAntibandingMode.entries.associate { it.value to it.key }

  /**
   * Kept separate from aeMode, so choosing a priority and choosing an AE mode are two lookups that
   * yield two independent values.
   */
  val aePriorityMode = mapOf(
    "OFF" to CaptureRequest.CONTROL_AE_PRIORITY_MODE_OFF,
    "SENSOR_EXPOSURE_TIME_PRIORITY" to CaptureRequest.CONTROL_AE_PRIORITY_MODE_SENSOR_EXPOSURE_TIME_PRIORITY,
    "SENSOR_SENSITIVITY_PRIORITY" to CaptureRequest.CONTROL_AE_PRIORITY_MODE_SENSOR_SENSITIVITY_PRIORITY,
  )

  /**
   * Reverse of aePriorityMode; it names only its three entries and returns null for any other int.
   */
  val aePriorityModeNames get() = aePriorityMode.entries.associate { it.value to it.key }

  // -- Control AF modes --

  val afMode = mapOf(
    "AUTO" to CaptureRequest.CONTROL_AF_MODE_AUTO,
    "CONTINUOUS_PICTURE" to CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
    "CONTINUOUS_VIDEO" to CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO,
    "EDOF" to CaptureRequest.CONTROL_AF_MODE_EDOF,
    "MACRO" to CaptureRequest.CONTROL_AF_MODE_MACRO,
    "OFF" to CaptureRequest.CONTROL_AF_MODE_OFF,
  )

  /**
   * Reverse of afMode, e.g. CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE maps back to
   * "CONTINUOUS_PICTURE".
   */
  val afModeNames get() = afMode.entries.associate { it.value to it.key }

  /**
   * Seven AF states taken from CaptureResult; a result reporting any int outside these seven maps
   * to null in afStateNames.
   */
  val afState = mapOf(
    "ACTIVE_SCAN" to CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN,
    "FOCUSED_LOCKED" to CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED,
    "INACTIVE" to CaptureResult.CONTROL_AF_STATE_INACTIVE,
    "NOT_FOCUSED_LOCKED" to CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED,
    "PASSIVE_FOCUSED" to CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED,
    "PASSIVE_SCAN" to CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN,
    "PASSIVE_UNFOCUSED" to CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED,
  )

  /**
   * Rebuilt on each access, so a caller converting many results pays for one new map per read
   * unless it keeps the map.
   */
  val afStateNames get() = afState.entries.associate { it.value to it.key }

  // -- Control AWB modes --

  val awbMode = mapOf(
    "AUTO" to CaptureRequest.CONTROL_AWB_MODE_AUTO,
    "CLOUDY_DAYLIGHT" to CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
    "DAYLIGHT" to CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT,
    "FLUORESCENT" to CaptureRequest.CONTROL_AWB_MODE_FLUORESCENT,
    "INCANDESCENT" to CaptureRequest.CONTROL_AWB_MODE_INCANDESCENT,
    "OFF" to CaptureRequest.CONTROL_AWB_MODE_OFF,
    "SHADE" to CaptureRequest.CONTROL_AWB_MODE_SHADE,
    "TWILIGHT" to CaptureRequest.CONTROL_AWB_MODE_TWILIGHT,
    "WARM_FLUORESCENT" to CaptureRequest.CONTROL_AWB_MODE_WARM_FLUORESCENT,
  )

  /**
   * Reverse of awbMode, covering all nine listed white-balance modes.
   */
  val awbModeNames get() = awbMode.entries.associate { it.value to it.key }

  /**
   * Holds only four states, so names that are valid in aeState, such as "PRECAPTURE" or
   * "FLASH_REQUIRED", find nothing here.
   */
  val awbState = mapOf(
    "CONVERGED" to CaptureResult.CONTROL_AWB_STATE_CONVERGED,
    "INACTIVE" to CaptureResult.CONTROL_AWB_STATE_INACTIVE,
    "LOCKED" to CaptureResult.CONTROL_AWB_STATE_LOCKED,
    "SEARCHING" to CaptureResult.CONTROL_AWB_STATE_SEARCHING,
  )

  /**
   * Reverse of awbState.
   */
  val awbStateNames get() = awbState.entries.associate { it.value to it.key }

  // -- Control effect modes --

  val effectMode = mapOf(
    "AQUA" to CaptureRequest.CONTROL_EFFECT_MODE_AQUA,
    "BLACKBOARD" to CaptureRequest.CONTROL_EFFECT_MODE_BLACKBOARD,
    "MONO" to CaptureRequest.CONTROL_EFFECT_MODE_MONO,
    "NEGATIVE" to CaptureRequest.CONTROL_EFFECT_MODE_NEGATIVE,
    "OFF" to CaptureRequest.CONTROL_EFFECT_MODE_OFF,
    "POSTERIZE" to CaptureRequest.CONTROL_EFFECT_MODE_POSTERIZE,
    "SEPIA" to CaptureRequest.CONTROL_EFFECT_MODE_SEPIA,
    "SOLARIZE" to CaptureRequest.CONTROL_EFFECT_MODE_SOLARIZE,
    "WHITEBOARD" to CaptureRequest.CONTROL_EFFECT_MODE_WHITEBOARD,
  )

  /**
   * Reverse of effectMode; each key is the constant's suffix after CONTROL_EFFECT_MODE_.
   */
  val effectModeNames get() = effectMode.entries.associate { it.value to it.key }

  // -- Control extended scene mode --

  val extendedSceneMode = mapOf(
    "BOKEH_CONTINUOUS" to CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_BOKEH_CONTINUOUS,
    "BOKEH_STILL_CAPTURE" to CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_BOKEH_STILL_CAPTURE,
    "DISABLED" to CaptureRequest.CONTROL_EXTENDED_SCENE_MODE_DISABLED,
  )

  /**
   * Reverse of extendedSceneMode, covering "DISABLED" and the two bokeh names.
   */
  val extendedSceneModeNames get() = extendedSceneMode.entries.associate { it.value to it.key }

  // -- Control video stabilization --

  val videoStabilizationMode = mapOf(
    "OFF" to CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_OFF,
    "ON" to CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON,
    "PREVIEW_STABILIZATION" to CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_PREVIEW_STABILIZATION,
  )

  /**
   * Reverse of videoStabilizationMode; "PREVIEW_STABILIZATION" is a third distinct value, not a
   * flag combined with "ON".
   */
  val videoStabilizationModeNames get() = videoStabilizationMode.entries.associate { it.value to it.key }

  // -- Tonemap modes --

  val tonemapMode = mapOf(
    "CONTRAST_CURVE" to CaptureRequest.TONEMAP_MODE_CONTRAST_CURVE,
    "FAST" to CaptureRequest.TONEMAP_MODE_FAST,
    "GAMMA_VALUE" to CaptureRequest.TONEMAP_MODE_GAMMA_VALUE,
    "HIGH_QUALITY" to CaptureRequest.TONEMAP_MODE_HIGH_QUALITY,
    "PRESET_CURVE" to CaptureRequest.TONEMAP_MODE_PRESET_CURVE,
  )

  /**
   * Reverse of tonemapMode over its five names.
   */
  val tonemapModeNames get() = tonemapMode.entries.associate { it.value to it.key }

  // -- Noise reduction modes --

  val noiseReductionMode = mapOf(
    "FAST" to CaptureRequest.NOISE_REDUCTION_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.NOISE_REDUCTION_MODE_HIGH_QUALITY,
    "MINIMAL" to CaptureRequest.NOISE_REDUCTION_MODE_MINIMAL,
    "OFF" to CaptureRequest.NOISE_REDUCTION_MODE_OFF,
    "ZERO_SHUTTER_LAG" to CaptureRequest.NOISE_REDUCTION_MODE_ZERO_SHUTTER_LAG,
  )

  /**
   * Reverse of noiseReductionMode, including "ZERO_SHUTTER_LAG".
   */
  val noiseReductionModeNames get() = noiseReductionMode.entries.associate { it.value to it.key }

  // -- Edge modes --

  val edgeMode = mapOf(
    "FAST" to CaptureRequest.EDGE_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.EDGE_MODE_HIGH_QUALITY,
    "OFF" to CaptureRequest.EDGE_MODE_OFF,
    "ZERO_SHUTTER_LAG" to CaptureRequest.EDGE_MODE_ZERO_SHUTTER_LAG,
  )

  /**
   * Reverse of edgeMode; its names overlap those of noiseReductionMode, but the two maps stay
   * independent.
   */
  val edgeModeNames get() = edgeMode.entries.associate { it.value to it.key }

  // -- Hot pixel modes --

  val hotPixelMode = mapOf(
    "FAST" to CaptureRequest.HOT_PIXEL_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.HOT_PIXEL_MODE_HIGH_QUALITY,
    "OFF" to CaptureRequest.HOT_PIXEL_MODE_OFF,
  )

  /**
   * Reverse of hotPixelMode over its three names.
   */
  val hotPixelModeNames get() = hotPixelMode.entries.associate { it.value to it.key }

  // -- Distortion correction modes --

  val distortionCorrectionMode = mapOf(
    "FAST" to CaptureRequest.DISTORTION_CORRECTION_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.DISTORTION_CORRECTION_MODE_HIGH_QUALITY,
    "OFF" to CaptureRequest.DISTORTION_CORRECTION_MODE_OFF,
  )

  /**
   * Reverse of distortionCorrectionMode.
   */
  val distortionCorrectionModeNames get() = distortionCorrectionMode.entries.associate { it.value to it.key }

  // -- Shading modes --

  val shadingMode = mapOf(
    "FAST" to CaptureRequest.SHADING_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.SHADING_MODE_HIGH_QUALITY,
    "OFF" to CaptureRequest.SHADING_MODE_OFF,
  )

  /**
   * Reverse of shadingMode.
   */
  val shadingModeNames get() = shadingMode.entries.associate { it.value to it.key }

  // -- Statistics modes --

  val faceDetectMode = mapOf(
    "FULL" to CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL,
    "OFF" to CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF,
    "SIMPLE" to CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE,
  )

  /**
   * Reverse of faceDetectMode, naming "OFF", "SIMPLE" and "FULL".
   */
  val faceDetectModeNames get() = faceDetectMode.entries.associate { it.value to it.key }

  /**
   * Declared with explicit type arguments because an empty mapOf has no entries to infer them
   * from; with no entries, every forward lookup returns null.
   */
  val hotPixelMapMode = mapOf<String, Int>()

  /**
   * Always an empty map, since it is derived from an empty one, so every int lookup returns null.
   */
  val hotPixelMapModeNames get() = hotPixelMapMode.entries.associate { it.value to it.key }

  // -- Sensor test pattern mode --

  val testPatternMode = mapOf(
    "COLOR_BARS" to CaptureRequest.SENSOR_TEST_PATTERN_MODE_COLOR_BARS,
    "COLOR_BARS_FADE_TO_GRAY" to CaptureRequest.SENSOR_TEST_PATTERN_MODE_COLOR_BARS_FADE_TO_GRAY,
    "CUSTOM1" to CaptureRequest.SENSOR_TEST_PATTERN_MODE_CUSTOM1,
    "OFF" to CaptureRequest.SENSOR_TEST_PATTERN_MODE_OFF,
    "PN9" to CaptureRequest.SENSOR_TEST_PATTERN_MODE_PN9,
    "SOLID_COLOR" to CaptureRequest.SENSOR_TEST_PATTERN_MODE_SOLID_COLOR,
  )

  /**
   * Reverse of testPatternMode over its six names.
   */
  val testPatternModeNames get() = testPatternMode.entries.associate { it.value to it.key }

  // -- Sensor pixel mode --

  val pixelMode = mapOf(
    "DEFAULT" to CaptureRequest.SENSOR_PIXEL_MODE_DEFAULT,
    "MAXIMUM_RESOLUTION" to CaptureRequest.SENSOR_PIXEL_MODE_MAXIMUM_RESOLUTION,
  )

  /**
   * Reverse of pixelMode, which has two entries.
   */
  val pixelModeNames get() = pixelMode.entries.associate { it.value to it.key }

  // -- Color correction mode --

  val colorCorrectionMode = mapOf(
    "CCT" to CaptureRequest.COLOR_CORRECTION_MODE_CCT,
    "FAST" to CaptureRequest.COLOR_CORRECTION_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY,
    "TRANSFORM_MATRIX" to CaptureRequest.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX,
  )

  /**
   * Reverse of colorCorrectionMode.
   */
  val colorCorrectionModeNames get() = colorCorrectionMode.entries.associate { it.value to it.key }

  // -- Color correction aberration mode --

  val aberrationMode = mapOf(
    "FAST" to CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_FAST,
    "HIGH_QUALITY" to CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_HIGH_QUALITY,
    "OFF" to CaptureRequest.COLOR_CORRECTION_ABERRATION_MODE_OFF,
  )

  /**
   * Reverse of aberrationMode.
   */
  val aberrationModeNames get() = aberrationMode.entries.associate { it.value to it.key }

  // -- Lens optical stabilization --

  val opticalStabilizationMode = mapOf(
    "OFF" to CaptureResult.LENS_OPTICAL_STABILIZATION_MODE_OFF,
    "ON" to CaptureResult.LENS_OPTICAL_STABILIZATION_MODE_ON,
  )

  /**
   * The constants are read through CaptureResult here, but they are the same ints as through
   * CaptureRequest, because both classes inherit them from CameraMetadata, so this map serves
   * requests as well.
   */
  val opticalStabilizationModeNames get() = opticalStabilizationMode.entries.associate { it.value to it.key }

  // -- Lens focus distance calibration --

  val focusDistanceCalibration = mapOf(
    "APPROXIMATE" to CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_APPROXIMATE,
    "CALIBRATED" to CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED,
    "UNCALIBRATED" to CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED,
  )

  /**
   * Calibration comes from CameraCharacteristics, a fixed property of the camera rather than a
   * per-request setting, and this reverse map names the int the camera reports.
   */
  val focusDistanceCalibrationNames get() = focusDistanceCalibration.entries.associate { it.value to it.key }

  // -- Flash modes --

  val flashMode = mapOf(
    "OFF" to CaptureRequest.FLASH_MODE_OFF,
    "SINGLE" to CaptureRequest.FLASH_MODE_SINGLE,
    "TORCH" to CaptureRequest.FLASH_MODE_TORCH,
  )

  /**
   * Reverse of flashMode; "TORCH" and "SINGLE" are separate values, not variants of "ON".
   */
  val flashModeNames get() = flashMode.entries.associate { it.value to it.key }

  // -- Camera characteristics --

  val hardwareLevel = mapOf(
    "3" to CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3,
    "EXTERNAL" to CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL,
    "FULL" to CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL,
    "LEGACY" to CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
    "LIMITED" to CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED,
  )

  /**
   * Reverse of hardwareLevel; the level-3 constant maps back to the string "3", not to a number.
   */
  val hardwareLevelNames get() = hardwareLevel.entries.associate { it.value to it.key }

  /**
   * This characteristic is reported as an int array, so a caller converts it one element at a
   * time. "SYSTEM_CAMERA" is given as the literal 14 rather than a named constant, and the reverse
   * map still turns 14 into "SYSTEM_CAMERA" as long as no other entry shares that value.
   */
  val availableCapabilities = mapOf(
    "BACKWARD_COMPATIBLE" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
    "BURST_CAPTURE" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BURST_CAPTURE,
    "COLOR_SPACE_PROFILES" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_COLOR_SPACE_PROFILES,
    "CONSTRAINED_HIGH_SPEED_VIDEO" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO,
    "DEPTH_OUTPUT" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT,
    "DYNAMIC_RANGE_TEN_BIT" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_DYNAMIC_RANGE_TEN_BIT,
    "LOGICAL_MULTI_CAMERA" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA,
    "MANUAL_POST_PROCESSING" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING,
    "MANUAL_SENSOR" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
    "MONOCHROME" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MONOCHROME,
    "MOTION_TRACKING" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MOTION_TRACKING,
    "OFFLINE_PROCESSING" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_OFFLINE_PROCESSING,
    "PRIVATE_REPROCESSING" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_PRIVATE_REPROCESSING,
    "RAW" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW,
    "READ_SENSOR_SETTINGS" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_READ_SENSOR_SETTINGS,
    "REMOSAIC_REPROCESSING" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_REMOSAIC_REPROCESSING,
    "SECURE_IMAGE_DATA" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_SECURE_IMAGE_DATA,
    "STREAM_USE_CASE" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_STREAM_USE_CASE,
    "SYSTEM_CAMERA" to 14,
    "ULTRA_HIGH_RESOLUTION_SENSOR" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_ULTRA_HIGH_RESOLUTION_SENSOR,
    "YUV_REPROCESSING" to CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_YUV_REPROCESSING,
  )

  /**
   * Reverse of availableCapabilities; any int not among its 21 entries gives null.
   */
  val availableCapabilitiesNames get() = availableCapabilities.entries.associate { it.value to it.key }

  /**
   * Two entries, read from camera characteristics in the same way as hardwareLevel.
   */
  val timestampSource = mapOf(
    "REALTIME" to CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME,
    "UNKNOWN" to CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_UNKNOWN,
  )

  /**
   * Reverse of timestampSource, the last pair; any topic added to this object needs both a forward
   * map and a Names getter built in the same way for round trips to work.
   */
  val timestampSourceNames get() = timestampSource.entries.associate { it.value to it.key }
}
