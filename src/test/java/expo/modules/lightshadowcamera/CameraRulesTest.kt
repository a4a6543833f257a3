package expo.modules.lightshadowcamera

import android.Manifest
import android.graphics.Rect
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.RggbChannelVector
import android.util.Size
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import example.Host
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.shadow.api.Shadow
import stubs.device.StandInCaptureSession

/** The rules, branches and error paths the module's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class CameraRulesTest {
  private val host = Host.start()

  /**
   * Doesn't check for rejection: a rejected call's null value fails the cast instead.
   */
  @Suppress("UNCHECKED_CAST")
  private fun map(name: String, vararg args: Any?) = host.call(name, *args).value as Map<String, Any?>

  private fun previewing(facing: String = "back") {
    host.run("grant")
    host.call("open", facing)
    host.mountView()
    host.call("startPreview")
  }

  @Suppress("UNCHECKED_CAST")
  private fun apply(params: Map<String, Any?>) =
    (map("apply", params)["results"] as List<Map<String, Any?>>).associateBy { it["field"] as String }

  private fun lastRepeating() = StandInCaptureSession.requests.last()

  @Test
  fun permissionAfterTheDialogFollowsTheRationaleAndNeedsAnActivity() {
    host.call("requestPermission")
    // With the rationale flag off, a second ask is denied; with it on, or with no Activity to ask
    // from, the answer is undetermined.
    assertEquals("denied", host.call("requestPermission").value)
    shadowOf(host.application.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
    assertEquals("undetermined", host.call("requestPermission").value)
    host.modules.single().appContext = AppContext(host.application, null)
    assertEquals("undetermined", host.call("requestPermission").value)
  }

  @Test
  fun openFallsBackToTheBackLensAndReportsAMissingLensOrContext() {
    @Suppress("UNCHECKED_CAST")
    val sideways = map("open", "sideways")["capabilities"] as Map<String, Any?>
    // 90 is the back sensor's orientation, so the unknown facing fell back to the back lens.
    assertEquals(90, sideways["sensorOrientation"])
    val cameras = host.application.getSystemService(CameraManager::class.java)
    cameras.cameraIdList
    // Camera "1" is the front lens, so front has none after this.
    shadowOf(cameras).removeCamera("1")
    val noFront = map("open", "front")
    assertTrue(noFront.containsKey("capabilities"))
    assertNull(noFront["capabilities"])
    // Still 1.0, as after the sideways open, so an open that finds no lens doesn't raise the
    // generation.
    assertEquals(1.0, noFront["generation"])
    host.modules.single().appContext = AppContext(null, null)
    assertEquals("NO_CONTEXT", host.call("open", "back").code)
  }

  @Test
  fun isoAndExposureClampAndFillTheOtherForManualExposure() {
    previewing()
    val iso = apply(mapOf("iso" to 6400.0))["iso"]!!
    // 6400 is over this lens's maxIso, so it is clamped to 3200.
    assertEquals(listOf("clamped", 3200.0), listOf(iso["status"], iso["value"]))
    // ISO alone: the exposure comes from the last frame (AE's own 1/100 s)
    assertEquals(10_000_000L, lastRepeating()[CaptureRequest.SENSOR_EXPOSURE_TIME])
    assertEquals(CaptureRequest.CONTROL_AE_MODE_OFF, lastRepeating()[CaptureRequest.CONTROL_AE_MODE])
    val long = apply(mapOf("exposureNanos" to 5e9))["exposureNanos"]!!
    assertEquals(listOf("clamped", 1e9), listOf(long["status"], long["value"]))
    // truncated to whole microseconds
    assertEquals(1_234_000.0, apply(mapOf("exposureNanos" to 1_234_567.0))["exposureNanos"]!!["value"])
    assertEquals(3200, lastRepeating()[CaptureRequest.SENSOR_SENSITIVITY])
  }

  @Test
  fun exposureCompensationRoundsToStepsAndTurnsAeBackOn() {
    previewing()
    apply(mapOf("iso" to 400.0))
    val bias = apply(mapOf("exposureEvMillis" to 250.0))["exposureEvMillis"]!!
    // steps of 1/6 EV: 1.5 steps round to 2, 333 millis
    assertEquals(listOf("clamped", 333.0), listOf(bias["status"], bias["value"]))
    assertEquals(2, lastRepeating()[CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION])
    // Compensation brings auto-exposure back, so the manual ISO set above no longer holds AE off.
    assertEquals(CaptureRequest.CONTROL_AE_MODE_ON, lastRepeating()[CaptureRequest.CONTROL_AE_MODE])
    // 9000 is past the range and reports 2000, its top; the lens's bottom is -2000.
    assertEquals(2000.0, apply(mapOf("exposureEvMillis" to 9000.0))["exposureEvMillis"]!!["value"])
  }

  @Test
  fun whiteBalanceNormalisesGainsUnlessAwbCannotTurnOff() {
    previewing()
    // Red 0 is floored to 0.01. Dividing by that smallest channel gives 1, 200, 200 and 4000, and
    // the cap brings all but red to 8.
    assertEquals("applied", apply(mapOf("whiteBalance" to mapOf("kelvin" to 5000.0, "red" to 0.0, "green" to 2.0, "blue" to 40.0)))["whiteBalanceK"]!!["status"])
    // floor 0.01, scaled by the smallest channel, capped at 8
    assertEquals(RggbChannelVector(1f, 8f, 8f, 8f), lastRepeating()[CaptureRequest.COLOR_CORRECTION_GAINS])
    assertEquals(CaptureRequest.CONTROL_AWB_MODE_OFF, lastRepeating()[CaptureRequest.CONTROL_AWB_MODE])
    host.call("open", "front")
    host.call("startPreview")
    val front = apply(mapOf("whiteBalance" to mapOf("kelvin" to 5000.0, "red" to 2.0, "green" to 1.0, "blue" to 1.0)))["whiteBalanceK"]!!
    // The front lens can't turn AWB off, so the same gains are unsupported there.
    assertEquals("unsupported", front["status"])
  }

  @Test
  fun enumFieldsTellAnUnknownNameFromOneTheDeviceLacks() {
    previewing()
    val results = apply(mapOf("aeMode" to "BOGUS", "noiseReductionMode" to "HIGH_QUALITY", "antibandingMode" to "50HZ"))
    assertEquals("unsupported", results["aeMode"]!!["status"])
    // For an unknown name, the detail text includes ON_AUTO_FLASH, one of this lens's AE modes.
    assertTrue((results["aeMode"]!!["detail"] as String).contains("ON_AUTO_FLASH"))
    assertEquals("unsupported", results["noiseReductionMode"]!!["status"])
    // HIGH_QUALITY is a real mode that the device lacks, and the detail names OFF/FAST instead.
    assertTrue((results["noiseReductionMode"]!!["detail"] as String).contains("OFF/FAST"))
    assertEquals(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE_50HZ.toDouble(), results["antibandingMode"]!!["value"])
  }

  @Test
  fun fpsRangeTakesTheFirstFitOrTheHighestAndApertureIsNeverWritten() {
    previewing()
    val fit = apply(mapOf("fpsLower" to 30.0))["fpsRange"]!!
    assertEquals(listOf("applied", 30.0), listOf(fit["status"], fit["value"]))
    val none = apply(mapOf("fpsLower" to 24.0, "fpsUpper" to 24.0))["fpsRange"]!!
    // No offered range fits 24 to 24, so the highest, 30 to 30, is written and reported as
    // clamped.
    assertEquals(listOf("clamped", 30.0), listOf(none["status"], none["value"]))
    assertEquals(android.util.Range(30, 30), lastRepeating()[CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE])
    val aperture = apply(mapOf("aperture" to 2.0))["aperture"]!!
    // The lens's aperture comes back, about 1.8 after rounding to one decimal.
    assertEquals(listOf("unsupported", 1.8), listOf(aperture["status"], (aperture["value"] as Double).let { Math.round(it * 10) / 10.0 }))
  }

  @Test
  fun applyWithoutASessionMarksEveryFieldClosed() {
    val results = apply(mapOf("iso" to 400.0, "whiteBalance" to mapOf("kelvin" to 5200.0)))
    assertEquals(listOf("closed", "closed"), results.values.map { it["status"] })
    // Each field reports closed yet echoes the value asked, and whiteBalance answers under
    // whiteBalanceK.
    assertEquals(5200.0, results["whiteBalanceK"]!!["value"])
  }

  @Test
  fun meteringNeedsAPreviewAndAnsweredTriggersStayOff() {
    assertEquals(false, map("setMetering", mapOf("x" to 0.5, "y" to 0.5))["applied"])
    previewing()
    val before = StandInCaptureSession.requests.size
    assertEquals(true, map("setMetering", mapOf("mode" to "centerWeighted"))["applied"])
    val sent = StandInCaptureSession.requests.drop(before)
    // No trigger was asked, so no AF start trigger goes out.
    assertFalse(sent.any { it[CaptureRequest.CONTROL_AF_TRIGGER] == CaptureRequest.CONTROL_AF_TRIGGER_START })
    // centre-weighted: a centred box half the short side wide
    assertEquals(Rect(1250, 750, 2750, 2250), lastRepeating()[CaptureRequest.CONTROL_AE_REGIONS]!!.single().rect)
    assertNull(lastRepeating()[CaptureRequest.CONTROL_AF_REGIONS])
  }

  @Test
  fun captureTimesOutWhenNoFrameComes() {
    previewing()
    StandInCaptureSession.dropStillFrames = true
    val shot = map("capture")
    // The timeout resolves the capture with no path and width 0 rather than rejecting it.
    assertNull(shot["path"])
    assertEquals(0, shot["width"])
  }

  @Test
  @Config(qualifiers = "w1080dp-h2464dp-mdpi")
  fun aRotatedBufferIsCroppedToTheViewAndMeteringUsesTheWindow() {
    previewing()
    val texture = (host.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as TextureView
    assertEquals(listOf(1080, 2400), listOf(texture.width, texture.height))
    // buffer 1080x1920 at rotation 0: scale 1.25, so the view shows the middle 0.8 of its width
    val points = floatArrayOf(0f, 0f, 1080f, 2400f)
    texture.getTransform(null).mapPoints(points)
    // 1080 × 1.25 is 1350, centred on the 1080 view, so 135 hangs over each side; 1920 × 1.25 is
    // exactly 2400.
    assertEquals(listOf(-135f, 0f, 1215f, 2400f), points.map { Math.round(it).toFloat() })
    // window (0.1, 0, 0.8, 1): the view's left edge is x = 0.1 of the buffer, and the back
    // sensor sits at 90 degrees, so display (0.1, 0.5) is sensor (0.5, 0.9)
    host.call("setMetering", mapOf("mode" to "spot", "x" to 0.0, "y" to 0.5))
    // The box is centred on (2000, 2700), which is sensor (0.5, 0.9) of the 4000x3000 active
    // array.
    assertEquals(Rect(1813, 2513, 2187, 2887), lastRepeating()[CaptureRequest.CONTROL_AE_REGIONS]!!.single().rect)

    // a second view laid out on a turned display hands the turn to the session
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
    host.mountView()
    val rotated = CameraSessionHolder.current()!!.previewGeometry()
    // The buffer stays 1080x1920, and display rotation 90 shows as 270 degrees.
    assertEquals(listOf(1080, 1920, 270), listOf(rotated.bufferWidth, rotated.bufferHeight, rotated.rotationDegrees))
  }

  @Test
  fun previewBufferSizeTakesTheLargestUnderFullHdElseTheSmallest() {
    val session = CameraSessionHolder.ensure(host.application)
    assertEquals(Size(1280, 720), session.previewBufferSize())
    host.run("grant")
    host.call("open", "back")
    // The back lens's pick, 1920x1080, is the largest size within full HD.
    assertEquals(Size(1920, 1080), session.previewBufferSize())
    val cameras = host.application.getSystemService(CameraManager::class.java)
    val big = ShadowCameraCharacteristics.newCameraCharacteristics()
    Shadow.extract<ShadowCameraCharacteristics>(big).apply {
      set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT)
      set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(3840, 2160)).addOutputSize(Size(2560, 1440)).build())
    }
    shadowOf(cameras).removeCamera("1")
    // Replacing camera "1" swaps the front lens for the large one built above.
    shadowOf(cameras).addCamera("1", big)
    host.call("open", "front")
    // The new front lens offers only 3840x2160 and 2560x1440, both over full HD, so the smallest
    // is taken.
    assertEquals(Size(2560, 1440), session.previewBufferSize())
  }

  @Test
  fun deviceRotationSnapsToRightAngles() {
    val session = CameraSessionHolder.ensure(host.application)
    val rotations = listOf(-90, 45, 450, 180).map { session.setDeviceRotationDegrees(it); session.previewGeometry().rotationDegrees }
    // The results match snapping to a right angle in 0..359 and reporting 360 minus it. -90 snaps
    // to 270 and reads 90, 450 snaps to 90 and reads 270, and 45 goes to 0.
    assertEquals(listOf(90, 0, 270, 180), rotations)
  }

  @Test
  fun levelAnglesFollowGravityAndRefuseTinyReadings() {
    previewing()
    host.call("readLevel")
    host.gravity(0f, 0f, 9.81f)
    // Gravity along +z alone, the phone flat and face up, reads as pitch -90.
    assertEquals(-90.0, map("readLevel")["pitchDegrees"] as Double, 1e-6)
    host.gravity(9.81f, 0f, 0f)
    assertEquals(90.0, map("readLevel")["rollDegrees"] as Double, 1e-6)
    host.gravity(0.3f, 0.3f, 0.3f)
    // This reading is about 0.52 long, far under 9.81, and is refused as unavailable.
    assertEquals(false, map("readLevel")["available"])
  }
}
