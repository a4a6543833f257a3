/*
 * Stand-in for Expo's splash screen: there is no splash to show under this host.
 */
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {}
}
