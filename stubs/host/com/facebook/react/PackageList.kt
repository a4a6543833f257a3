/*
 * Stand-in for React Native's autolinked PackageList: the Expo modules this app links.
 */
package com.facebook.react

import android.app.Application
import expo.modules.kotlin.modules.Module

class PackageList(application: Application) {
  val packages: List<Class<out Module>> = listOf(expo.modules.lightshadowcamera.LightShadowCameraModule::class.java)
}
