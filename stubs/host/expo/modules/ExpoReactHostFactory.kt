/*
 * Stand-in for Expo's ExpoReactHostFactory: builds the ReactHost from the linked packages.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.kotlin.modules.Module

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<Class<out Module>>): ReactHost =
    ReactHost(context, packages)
}
