/*
 * Declares an internal Camera2Session class whose only member is PreviewGeometry, an immutable
 * holder that stores its values as given, without checks.
 */
package expo.modules.lightshadowcamera

internal class Camera2Session {
  /**
   * Describes the preview buffer size, its rotation and whether it is mirrored.
   */
  class PreviewGeometry(
    val bufferWidth: Int,
    val bufferHeight: Int,
    val rotationDegrees: Int,
    val mirrored: Boolean,
  )
}
