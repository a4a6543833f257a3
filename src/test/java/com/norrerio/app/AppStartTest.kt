/*
 * Starts the app through Host and checks how it came up: a stable release level on the
 * new-architecture entry point, the Expo delegate wrapper naming component main, and
 * LightShadowCamera as the only linked module.
 */
package com.norrerio.app

import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import example.Host
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.lightshadowcamera.LightShadowCameraModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startsTheAppThroughTheExpoDelegateWithTheLinkedModule() {
    val host = Host.start()
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    val delegate = host.activity.reactActivityDelegate
    assertTrue(delegate is ReactActivityDelegateWrapper)
    assertEquals("main", delegate.mainComponentName)
    assertTrue(host.modules.single() is LightShadowCameraModule)
    assertEquals(setOf("LightShadowCamera"), host.definitions.keys)
  }

  @Test
  fun backFinishesTheActivityOnSAndAbove() {
    val host = Host.start()
    // Host's back word presses back, then reports whether the activity is finishing.
    assertEquals("back -> finishing=true", host.run("back"))
  }
}
