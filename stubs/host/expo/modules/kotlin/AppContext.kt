/*
 * Stand-in for Expo's AppContext: the application context and the foreground activity that the
 * runtime gives its modules.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
