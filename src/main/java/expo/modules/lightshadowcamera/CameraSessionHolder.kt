/*
 * Keeps one process-wide Camera2Session built on the application context, created on demand and
 * torn down by release.
 */
package expo.modules.lightshadowcamera

import android.content.Context
import android.hardware.camera2.CameraManager

internal object CameraSessionHolder {
    @Volatile private var session: Camera2Session? = null
    @Volatile private var manager: CameraManager? = null
    /** The preview views on screen; each adds itself while attached to a window. */
    private val views = mutableListOf<LightShadowCameraView>()

    /** 取出单例，没有就现建一个（懒加载单例）。 */
    fun ensure(context: Context): Camera2Session {
        // Fast path without locking; the volatile field makes a published session visible to all
        // threads.
        session?.let {
            return it
        }
        return synchronized(this) {
            session
                    ?: Camera2Session(context.applicationContext).also {
                        session = it
                    }
        }
    }

    /** 当前单例，没有就 null。 */
    fun current(): Camera2Session? = session

    /** 取出并清空单例，再释放它。 */
    fun release() {
        // The field is cleared under the lock, but the release itself runs outside it, so a later
        // ensure builds a fresh session.
        val target = synchronized(this) {
            session.also {
                session = null
            }
        }
        target?.release()
    }

    fun setSession(value: Camera2Session?) {
        synchronized(this) { session = value }
    }

    fun setManager(value: CameraManager?) {
        manager = value
    }

    fun getViews(): List<LightShadowCameraView> = synchronized(views) { views.toList() }

    fun addView(view: LightShadowCameraView) {
        synchronized(views) { if (view !in views) views.add(view) }
    }

    fun removeView(view: LightShadowCameraView) {
        synchronized(views) { views.remove(view) }
    }

    fun clearViews() {
        synchronized(views) { views.clear() }
    }
}
