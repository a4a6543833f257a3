/*
 * Stand-in for React Native's entry point that loads its native libraries; there are none here.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {}
}
