/*
 * Stand-in for React Native's ReactActivity (React Native's runtime is native code that can't be
 * had here). It makes the activity's delegate in onCreate, hands the back button to it and falls
 * back to the platform's default when React does not take it.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivity : Activity() {
  lateinit var reactActivityDelegate: ReactActivityDelegate
    private set

  open fun getMainComponentName(): String? = null

  /** Kotlin callers read the name as a property, as they do on React Native's Java class. */
  @get:JvmName("mainComponentNameProperty")
  val mainComponentName: String?
    get() = getMainComponentName()

  open fun createReactActivityDelegate(): ReactActivityDelegate =
    ReactActivityDelegate(this, mainComponentName)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    reactActivityDelegate = createReactActivityDelegate()
    reactActivityDelegate.onCreate(savedInstanceState)
  }

  @Deprecated("Deprecated in Java")
  override fun onBackPressed() {
    if (!reactActivityDelegate.onBackPressed()) invokeDefaultOnBackPressed()
  }

  open fun invokeDefaultOnBackPressed() {
    @Suppress("DEPRECATION")
    super.onBackPressed()
  }
}
