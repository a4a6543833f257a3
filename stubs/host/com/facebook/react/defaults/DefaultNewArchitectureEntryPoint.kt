/*
 * Stand-in for React Native's new-architecture switches: Fabric on, and the release level the
 * application sets.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true

  var releaseLevel: ReleaseLevel? = null
}
