/*
 * Stand-in for React Native's ReactActivityDelegate: it carries the component name that the
 * activity renders. No JavaScript runs here, so React never takes the back button.
 */
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(val activity: Activity?, open val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {}

  open fun onBackPressed(): Boolean = false
}
