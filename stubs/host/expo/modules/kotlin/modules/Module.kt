/*
 * Stand-in for Expo's Module: a native module describes itself in definition(), and the runtime
 * gives it an AppContext.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}
