/*
 * Stand-in for Expo's Promise: how a native function settles the JavaScript promise it was called
 * with. The caller (the JavaScript bridge; here the host) supplies it.
 */
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)

  fun resolve() = resolve(null)

  fun reject(code: String, message: String?, cause: Throwable?)
}
