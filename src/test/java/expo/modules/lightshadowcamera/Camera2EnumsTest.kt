/*
 * Checks each pair of Camera2Enums tables, a name-to-constant map and its reverse lookup, for
 * equal size and for every name coming back from its own constant. Two spot checks tie one name to
 * its CaptureRequest constant and give an unknown constant no name.
 */
package expo.modules.lightshadowcamera

import android.hardware.camera2.CaptureRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Camera2EnumsTest {
  @Test
  fun everyNameRoundTripsThroughItsConstant() {
    val e = Camera2Enums
    val tables = listOf(
      e.aeMode to e.aeModeNames, e.aeState to e.aeStateNames, e.aeAntibandingMode to e.aeAntibandingModeNames,
      e.aePriorityMode to e.aePriorityModeNames, e.afMode to e.afModeNames, e.afState to e.afStateNames,
      e.awbMode to e.awbModeNames, e.awbState to e.awbStateNames, e.effectMode to e.effectModeNames,
      e.extendedSceneMode to e.extendedSceneModeNames, e.videoStabilizationMode to e.videoStabilizationModeNames,
      e.tonemapMode to e.tonemapModeNames, e.noiseReductionMode to e.noiseReductionModeNames,
      e.edgeMode to e.edgeModeNames, e.hotPixelMode to e.hotPixelModeNames,
      e.distortionCorrectionMode to e.distortionCorrectionModeNames, e.shadingMode to e.shadingModeNames,
      e.faceDetectMode to e.faceDetectModeNames, e.hotPixelMapMode to e.hotPixelMapModeNames,
      e.testPatternMode to e.testPatternModeNames, e.pixelMode to e.pixelModeNames,
      e.colorCorrectionMode to e.colorCorrectionModeNames, e.aberrationMode to e.aberrationModeNames,
      e.opticalStabilizationMode to e.opticalStabilizationModeNames,
      e.focusDistanceCalibration to e.focusDistanceCalibrationNames, e.flashMode to e.flashModeNames,
      e.hardwareLevel to e.hardwareLevelNames, e.availableCapabilities to e.availableCapabilitiesNames,
      e.timestampSource to e.timestampSourceNames,
    )
    // Equal sizes plus the round trip mean no two names share a constant, since a shared constant
    // could map back to only one of them.
    for ((forward, names) in tables) {
      assertEquals(forward.size, names.size)
      forward.forEach { (name, constant) -> assertEquals(name, names[constant]) }
    }
    // Spot-checks one forward entry against the platform's own CaptureRequest constant.
    assertEquals(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE, e.afMode["CONTINUOUS_PICTURE"])
    // -1 matches no constant in this table, so the reverse lookup gives null.
    assertNull(e.aeModeNames[-1])
  }
}
