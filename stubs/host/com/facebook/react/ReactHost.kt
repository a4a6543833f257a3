/*
 * Stand-in for React Native's ReactHost: it makes one instance of each Expo module that the
 * package list links, as the Expo runtime does when JavaScript first needs them.
 */
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.modules.Module

class ReactHost(val context: Context, packages: List<Class<out Module>>) {
  val modules: List<Module> = packages.map { it.getDeclaredConstructor().newInstance() }
}
