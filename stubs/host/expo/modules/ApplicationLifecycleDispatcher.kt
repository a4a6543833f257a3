/*
 * Stand-in for Expo's ApplicationLifecycleDispatcher. It passes application events on to the
 * lifecycle listeners of linked Expo packages; this app links none.
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
