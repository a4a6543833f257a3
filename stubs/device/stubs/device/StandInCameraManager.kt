/*
 * Stand-in for the phone's cameras (a device, not to be had here): Robolectric's CameraManager
 * with a back lens "0" (flash, manual sensor, focus, zoom, metering regions) and a front lens
 * "1" (no flash, fixed focus), added the first time the app asks which cameras there are.
 */
package stubs.device

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadow.api.Shadow

@Implements(CameraManager::class)
class StandInCameraManager : ShadowCameraManager() {
  @Implementation
  override fun getCameraIdList(): Array<String> {
    if (super.getCameraIdList().isEmpty()) {
      addCamera("0", lens(back = true))
      addCamera("1", lens(back = false))
    }
    return super.getCameraIdList()
  }

  @Implementation
  override fun getCameraCharacteristics(cameraId: String): CameraCharacteristics {
    // Listing first means "0" and "1" exist even when characteristics are asked for before any
    // camera list, which Robolectric's own shadow would not provide.
    getCameraIdList()
    return super.getCameraCharacteristics(cameraId)
  }

  private fun lens(back: Boolean): CameraCharacteristics {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
    fun <T> put(key: CameraCharacteristics.Key<T>, value: T) = shadow.set(key, value)
    put(CameraCharacteristics.LENS_FACING, if (back) CameraMetadata.LENS_FACING_BACK else CameraMetadata.LENS_FACING_FRONT)
    put(CameraCharacteristics.FLASH_INFO_AVAILABLE, back)
    put(CameraCharacteristics.SENSOR_ORIENTATION, if (back) 90 else 270)
    put(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
    put(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
      if (back) intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE, CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
      else intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
    put(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES,
      if (back) intArrayOf(CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON, CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH)
      else intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
    put(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
      if (back) intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
      else intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
    put(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES,
      if (back) intArrayOf(CameraMetadata.CONTROL_AWB_MODE_OFF, CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT)
      else intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
    put(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES,
      intArrayOf(CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO, CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ))
    put(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES,
      intArrayOf(CameraMetadata.NOISE_REDUCTION_MODE_OFF, CameraMetadata.NOISE_REDUCTION_MODE_FAST))
    put(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf(CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF))
    put(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-12, 12))
    put(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 6))
    put(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30), Range(30, 30)))
    put(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
    put(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 1_000_000_000L))
    put(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION, 1_000_000_000L)
    // Both lenses report the same 4000 by 3000 active array, pixel array and physical size.
    put(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
    put(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4000, 3000))
    put(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
    put(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, if (back) floatArrayOf(1.8f, 2.4f) else floatArrayOf(2.2f))
    put(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(if (back) 4.7f else 2.9f))
    put(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, if (back) 10f else 0f)
    put(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, if (back) 8f else 4f)
    put(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1)
    put(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, if (back) 1 else 0)
    put(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
      StreamConfigurationMapBuilder.newBuilder()
        .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(1600, 1200))
        .addOutputSize(HAL_PIXEL_FORMAT_BLOB, Size(640, 480))
        .addOutputSize(Size(1920, 1080))
        .addOutputSize(Size(1280, 720))
        .build())
    return chars
  }

  private companion object {
    /** The HAL's format for JPEG streams, which the builder takes. */
    const val HAL_PIXEL_FORMAT_BLOB = 0x21
  }
}
