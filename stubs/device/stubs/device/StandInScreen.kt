/*
 * Stand-in for the screen's compositor (Robolectric draws no hardware layers, so a TextureView
 * never gets its SurfaceTexture): once a TextureView is laid out it gets one and its listener hears
 * onSurfaceTextureAvailable; when it leaves the window the listener hears
 * onSurfaceTextureDestroyed. Surfaces made from such a texture stay valid until released, as on a
 * phone.
 */
package stubs.device

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeSurface
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(TextureView::class)
class StandInTextureView : ShadowTextureView() {
  @RealObject private lateinit var view: TextureView

  @Implementation
  protected fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    reflector(TextureViewReflector::class.java, view).onSizeChanged(w, h, oldw, oldh)
    if (w > 0 && h > 0 && view.surfaceTexture == null) {
      val texture = SurfaceTexture(false)
      view.setSurfaceTexture(texture)
      view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, w, h)
    }
  }

  @Implementation
  protected fun onDetachedFromWindowInternal() {
    val texture = view.surfaceTexture
    if (texture != null) {
      if (view.surfaceTextureListener?.onSurfaceTextureDestroyed(texture) != false) texture.release()
      reflector(TextureViewReflector::class.java, view).setSurface(null)
    }
    reflector(TextureViewReflector::class.java, view).onDetachedFromWindowInternal()
  }

  @ForType(TextureView::class)
  interface TextureViewReflector {
    @Direct fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int)
    @Direct fun onDetachedFromWindowInternal()
    @Accessor("mSurface") fun setSurface(texture: SurfaceTexture?)
  }
}

/**
 * A Surface made from a SurfaceTexture is valid from its making until released; window surfaces
 * stay Robolectric's native ones.
 */
@Implements(Surface::class)
class StandInSurface : ShadowNativeSurface() {
  @RealObject private lateinit var surface: Surface
  private var texture: SurfaceTexture? = null
  private var released = false

  @Implementation
  protected fun __constructor__(texture: SurfaceTexture) {
    this.texture = texture
  }

  @Implementation
  protected fun isValid(): Boolean =
    if (texture != null) !released else reflector(SurfaceReflector::class.java, surface).isValid()

  @Implementation
  override fun release() {
    released = true
    super.release()
  }

  @ForType(Surface::class)
  interface SurfaceReflector {
    @Direct fun isValid(): Boolean
  }
}
