package expo.modules.lightshadowcamera

import android.Manifest
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import example.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.device.StandInCaptureSession

/** One test a job of the module, called by name through the app's own ReactHost, as JavaScript does. */
@RunWith(RobolectricTestRunner::class)
class CameraJobsTest {
  /**
   * This is a property initialiser, and JUnit makes a fresh instance for each test method, so each
   * method starts a fresh app.
   */
  private val host = Host.start()

  /**
   * Fails the test with the rejection's code and message if the promise was rejected; otherwise
   * returns the resolved value.
   */
  private fun ok(name: String, vararg args: Any?): Any? = host.call(name, *args).also {
    assertNull("$name rejected: $it", it.code)
  }.value

  @Suppress("UNCHECKED_CAST")
  private fun map(name: String, vararg args: Any?) = ok(name, *args) as Map<String, Any?>

  @Suppress("UNCHECKED_CAST")
  private fun Map<String, Any?>.sub(key: String) = this[key] as Map<String, Any?>

  /**
   * The order matters: startPreview rejects with no open device and with no mounted view, as
   * previewNeedsADeviceAndAViewThenRuns shows.
   */
  private fun previewing() {
    host.run("grant")
    ok("open", "back")
    host.mountView()
    ok("startPreview")
  }

  @Test
  fun permissionAsksOnceThenReportsTheGrant() {
    // The first request shows the dialog and, with no answer yet, reports undetermined.
    assertEquals("undetermined", ok("requestPermission"))
    assertEquals(Manifest.permission.CAMERA, shadowOf(host.activity).lastRequestedPermission.requestedPermissions.single())
    host.run("grant")
    assertEquals("granted", ok("requestPermission"))
  }

  @Test
  fun openReportsTheBackLensAndRaisesTheGeneration() {
    val first = map("open", "back")
    val capabilities = first.sub("capabilities")
    assertEquals("back", capabilities["facing"])
    // maxIso and the bias arrive as Ints and generation as a Double, so each assert uses the type
    // the module puts in the map.
    assertEquals(3200, capabilities["maxIso"])
    assertEquals(-2000, capabilities["minExposureBiasEvMillis"])
    assertEquals(true, capabilities["supportsFlash"])
    assertEquals(1.0, first["generation"])
    assertEquals(2.0, map("open", "front")["generation"])
    // More than one looper may carry this name; the one whose thread has the highest id is taken.
    val worker = ShadowLooper.getAllLoopers().filter { it.thread.name == "lightshadow-camera" }.maxBy { it.thread.id }
    // With the worker paused, the open stays queued. Close settles first, and the open, run
    // afterwards, rejects with CAMERA_CLOSED.
    shadowOf(worker).pause()
    val superseded = host.send("open", "back")
    ok("close")
    shadowOf(worker).unPause()
    host.waitFor(100) { superseded().settled }
    assertEquals("CAMERA_CLOSED", superseded().code)
  }

  @Test
  fun closeEndsTheSessionAndSettlesAPendingCapture() {
    previewing()
    // Dropped still frames keep the capture from finishing on its own, so close must settle it.
    StandInCaptureSession.dropStillFrames = true
    val capture = host.send("capture")
    ok("close")
    host.waitFor(100) { capture().settled }
    assertTrue(capture().settled)
    assertNull((capture().value as Map<*, *>)["path"])
    assertEquals(false, map("readSensor")["sessionActive"])
    assertEquals("CAMERA_CLOSED", host.call("advancedInfo").code)
  }

  @Test
  fun previewNeedsADeviceAndAViewThenRuns() {
    assertEquals("CAMERA_CLOSED", host.call("startPreview").code)
    ok("open", "back")
    assertEquals("NO_PREVIEW_SURFACE", host.call("startPreview").code)
    val view = host.mountView() as ViewGroup
    assertNotNull((view.getChildAt(0) as TextureView).surfaceTexture)
    assertNull(ok("startPreview"))
    // the repeating request draws into the view's surface alone
    assertTrue(StandInCaptureSession.requests.last().targets.single().isValid)
    assertTrue((map("readSensor")["frameNumber"] as Double) >= 1.0)
  }

  @Test
  fun applyReportsOneResultAField() {
    previewing()
    val results = (map("apply", mapOf("iso" to 400.0, "exposureNanos" to 8_000_000.0, "zoom" to 20.0,
      "aperture" to 2.0, "aeLock" to true)))["results"] as List<Map<String, Any?>>
    val byField = results.associateBy { it["field"] }
    // Results follow the module's own field order, not the order of the map passed in, which put
    // zoom before aperture.
    assertEquals(listOf("iso", "exposureNanos", "aperture", "zoom", "aeLock"), results.map { it["field"] })
    assertEquals("applied", byField["iso"]!!["status"])
    assertEquals("clamped", byField["zoom"]!!["status"])
    // 20x is past this lens's zoom range; 8 is where it was clamped.
    assertEquals(8.0, byField["zoom"]!!["value"])
    assertEquals("unsupported", byField["aperture"]!!["status"])
    assertEquals(1.0, byField["aeLock"]!!["value"])
  }

  @Test
  fun advancedInfoNestsTheLensCapabilities() {
    previewing()
    val info = map("advancedInfo")
    assertEquals(listOf("OFF", "ON", "ON_AUTO_FLASH"), info.sub("ae")["modes"])
    assertEquals("1600x1200", info.sub("streams")["jpegInUse"])
    // The active array is 4000x3000, and the metering regions are given in these coordinates.
    assertEquals(listOf(0, 0, 4000, 3000), info.sub("sensor")["activeArray"])
  }

  @Test
  fun readSensorReportsTheLastFrameBesideTheRequest() {
    previewing()
    ok("apply", mapOf("iso" to 400.0, "exposureNanos" to 8_000_000.0))
    val reading = map("readSensor")
    assertEquals(400.0, reading["iso"])
    assertEquals(8_000_000.0, reading["exposureNanos"])
    // OFF, because setting iso and exposure switches the request to manual exposure.
    assertEquals("OFF", reading["aeMode"])
    assertEquals(400.0, reading.sub("requested")["iso"])
  }

  @Test
  fun meteringWritesTheTappedRegionAndTriggersFocus() {
    previewing()
    val tapped = map("setMetering", mapOf("mode" to "spot", "x" to 0.5, "y" to 0.5, "trigger" to true))
    assertEquals(true, tapped["applied"])
    val trigger = StandInCaptureSession.requests.last { it[CaptureRequest.CONTROL_AF_TRIGGER] == CaptureRequest.CONTROL_AF_TRIGGER_START }
    val region = trigger[CaptureRequest.CONTROL_AF_REGIONS]!!.single().rect
    // (2000, 1500) is the centre of the 4000x3000 active array, so a centre tap stays central
    // despite the sensor's 90-degree turn.
    assertTrue(region.contains(2000, 1500))
    // 1.5 lies outside the view's 0 to 1 range, so nothing is applied.
    assertEquals(false, map("setMetering", mapOf("x" to 1.5, "y" to 0.5))["applied"])
  }

  @Test
  fun levelWaitsForTheFirstReadingThenGivesPitchAndRoll() {
    previewing()
    // No accelerometer reading has come yet, so the level is unavailable rather than zero.
    assertEquals(false, map("readLevel")["available"])
    host.gravity(0f, 9.81f, 0f)
    val level = map("readLevel")
    assertEquals(true, level["available"])
    // Gravity along +y alone, the phone held upright, gives zero pitch and zero roll.
    assertEquals(0.0, level["pitchDegrees"] as Double, 1e-9)
    assertEquals(0.0, level["rollDegrees"] as Double, 1e-9)
  }

  @Test
  fun gravityProbeReadsTheAccelerometerUntilStopped() {
    assertEquals(false, map("readGravity")["available"])
    // After readGravity one listener is registered, and this reading reaches it.
    assertEquals(1, host.gravity(3f, 4f, 5f))
    val reading = map("readGravity")
    assertEquals(listOf(3.0, 4.0, 5.0), listOf(reading["x"], reading["y"], reading["z"]))
    ok("stopGravity")
    // stopGravity removed that listener, so the same reading reaches no listener.
    assertEquals(0, host.gravity(3f, 4f, 5f))
  }

  @Test
  fun orientationAppliesTheThreeWordsOnly() {
    assertEquals(true, map("setOrientation", "landscape")["applied"])
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.activity.requestedOrientation)
    map("setOrientation", "portrait")
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
    val refused = map("setOrientation", "sideways")
    assertEquals(false, refused["applied"])
    assertTrue((refused["detail"] as String).contains("sideways"))
  }

  @Test
  fun flashAppliesClampsAutoAndNeedsAFlashUnit() {
    assertEquals("closed", map("setFlashMode", "torch")["status"])
    previewing()
    assertEquals("applied", map("setFlashMode", "torch")["status"])
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, StandInCaptureSession.requests.last()[CaptureRequest.FLASH_MODE])
    assertEquals("clamped", map("setFlashMode", "auto")["status"])
    ok("open", "front")
    // The front lens has no flash unit, so on is unsupported.
    assertEquals("unsupported", map("setFlashMode", "on")["status"])
  }

  @Test
  fun captureWritesAWatermarkedJpegToTheCacheAndTheGallery() {
    previewing()
    val shot = map("capture")
    val file = File(shot["path"] as String)
    assertEquals(File(host.application.cacheDir, "camera"), file.parentFile)
    val bitmap = BitmapFactory.decodeFile(file.path)
    assertEquals(listOf(1600, 1200), listOf(bitmap.width, bitmap.height))
    assertEquals(listOf(1600, 1200), listOf(shot["width"], shot["height"]))
    assertNull(shot["watermarkError"])
    val gallery = host.application.contentResolver.openInputStream(Uri.parse(shot["galleryPath"] as String))!!.use { it.readBytes() }
    // The gallery entry holds byte for byte the same JPEG as the cache file.
    assertTrue(gallery.contentEquals(file.readBytes()))
    ok("close")
    // Once closed, capture resolves with a null path instead of rejecting.
    assertNull(map("capture")["path"])
  }

  @Test
  fun moduleVersion() {
    assertEquals("0.1.0", ok("getModuleVersion"))
  }

  @Test
  fun viewFillsTheScreenAndHandsItsWindowToMetering() {
    previewing()
    val view = host.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val texture = view.getChildAt(0) as TextureView
    // centre-crop: the buffer covers the view along both axes and matches it along one
    val corners = floatArrayOf(0f, 0f, texture.width.toFloat(), texture.height.toFloat())
    texture.getTransform(null).mapPoints(corners)
    // Gives how far the mapped buffer overhangs the view at the left, top, right and bottom; a
    // value below zero would be a gap.
    val covered = listOf(-corners[0], -corners[1], corners[2] - texture.width, corners[3] - texture.height)
    assertTrue(covered.all { it >= -0.5f })
    // At least one axis fits exactly, so the scale is the least that still covers the view.
    assertTrue(covered.any { kotlin.math.abs(it) < 0.5f })
    assertEquals(covered[0], covered[2], 0.5f)
    assertEquals(covered[1], covered[3], 0.5f)
  }

  @Test
  fun theLastPreviewViewGoneClosesTheSession() {
    previewing()
    host.mountView()
    host.unmountView()
    assertEquals(true, map("readSensor")["sessionActive"])
    host.unmountView()
    assertEquals(false, map("readSensor")["sessionActive"])
    assertNull(CameraSessionHolder.current()?.getCapabilitiesSnapshot())
  }

  @Test
  fun destroyClosesTheSessionClearsViewsAndForgetsTheDialog() {
    // The dialog is shown once before destroy, so the relaunch can show whether that was
    // forgotten.
    assertEquals("undetermined", ok("requestPermission"))
    previewing()
    host.run("destroy")
    assertTrue(CameraSessionHolder.getViews().isEmpty())
    assertNull(CameraSessionHolder.current())
    // The grant from previewing() still stands within this test, so it is withdrawn before asking
    // again.
    shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA)
    val relaunched = Host.start()
    // The answer is undetermined, not the denied that a second ask gets after the dialog, so
    // destroy cleared the record of the dialog.
    assertEquals("undetermined", relaunched.call("requestPermission").value)
    assertEquals(Manifest.permission.CAMERA, shadowOf(relaunched.activity).lastRequestedPermission.requestedPermissions.single())
  }
}
