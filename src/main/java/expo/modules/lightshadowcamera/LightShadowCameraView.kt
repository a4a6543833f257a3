/*
 * Shows the camera preview by turning its TextureView's SurfaceTexture into a Surface, handing it
 * to the shared session and taking it back when the texture goes away or the view detaches.
 * Whenever the view size, texture size or session geometry changes, it recomputes a center-crop
 * transform and tells the session which normalized part of the buffer is visible. bind creates the
 * session if needed, while unbind and the transform only touch an existing one.
 */
package expo.modules.lightshadowcamera

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * 相机预览视图：把 TextureView 接到单例 [Camera2Session] 上。
 */
internal class LightShadowCameraView(context: Context, appContext: AppContext) :
        ExpoView(context, appContext) {

    private val textureView: TextureView = TextureView(context)
    private var previewSurface: Surface? = null
    private var boundTexture: SurfaceTexture? = null

    // 预览几何变化时重算变换。
    private val geometryListener: () -> Unit = { post { applyFillTransform() } }

    // TextureView 需要 LayoutParams，所以走 Android layout。
    override val shouldUseAndroidLayout: Boolean = true

    init {
        // MATCH_PARENT/MATCH_PARENT，填满视图尺寸。
        addView(
                textureView,
                LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT,
                ),
        )
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                bind(st)
            }

            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                applyBufferSize(st)
                applyFillTransform()
            }

            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                // Returning true lets TextureView release the SurfaceTexture itself once unbind
                // has detached it.
                unbind(st)
                return true
            }

            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
    }

    // 尺寸变化后重算一次变换。
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        post { applyFillTransform() }
    }

    // 上屏时登记到 CameraSessionHolder 并接入会话；离屏时交回 Surface 并注销。
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        CameraSessionHolder.addView(this)
        attachToSessionIfPossible()
    }

    override fun onDetachedFromWindow() {
        detachFromSession()
        CameraSessionHolder.removeView(this)
        super.onDetachedFromWindow()
    }

    // SurfaceTexture 已可用时直接接入会话。
    fun attachToSessionIfPossible() {
        // Binds at once when the texture already exists; otherwise onSurfaceTextureAvailable binds
        // it later.
        textureView.surfaceTexture?.let { bind(it) }
    }

    fun detachFromSession() {
        unbind(textureView.surfaceTexture)
    }

    private fun bind(st: SurfaceTexture) {
        // The texture is sized to the session's preview buffer before the Surface is made from it.
        applyBufferSize(st)
        val surface = Surface(st)
        val oldSurface = previewSurface
        previewSurface = surface
        boundTexture = st
        // The previous Surface is released only after the fields point at the new one.
        oldSurface?.release()
        CameraSessionHolder.ensure(context).also {
            it.addGeometryListener(geometryListener)
            it.attachPreviewSurface(surface)
        }
        applyFillTransform()
    }

    private fun unbind(st: SurfaceTexture?) {
        val surface = previewSurface ?: return
        // 只认自己绑定的那块 SurfaceTexture，其他的忽略。
        if (st != null && boundTexture != st) return
        previewSurface = null
        boundTexture = null
        CameraSessionHolder.current()?.also {
            it.removeGeometryListener(geometryListener)
            it.detachPreviewSurface(surface)
        }
        surface.release()
    }

    private fun applyBufferSize(st: SurfaceTexture) {
        // ensure may create the session here, even when this is reached from a size change.
        val bufferSize = CameraSessionHolder.ensure(context).previewBufferSize()
        st.setDefaultBufferSize(bufferSize.width, bufferSize.height)
    }

    /**
     * 按视图尺寸做铺满（取最大缩放）变换，并同步预览坐标窗。
     */
    private fun applyFillTransform() {
        val session = CameraSessionHolder.current() ?: return
        val viewWidth = textureView.width
        val viewHeight = textureView.height
        // Before the first layout the width or height is zero, so nothing is computed yet.
        if (viewWidth <= 0 || viewHeight <= 0) return

        session.setDeviceRotationDegrees(displayRotationDegrees())
        val geometry = session.previewGeometry()

        // 显示旋转为 90/270 时 buffer 宽高在视图坐标里对调。
        val rotateSwap = geometry.rotationDegrees % 180 == 90
        val bufferWidth = geometry.bufferWidth.toFloat()
        val bufferHeight = geometry.bufferHeight.toFloat()
        val bufferLong = if (rotateSwap) bufferHeight else bufferWidth
        val bufferShort = if (rotateSwap) bufferWidth else bufferHeight

        // 取最大填充。
        val scale = maxOf(viewWidth / bufferLong, viewHeight / bufferShort)

        // 可见部分在 buffer 中所占比例，夹到 [0, 1]。
        val coverageWindowWidth =
                ((if (rotateSwap) viewHeight else viewWidth) / scale / bufferWidth).coerceIn(0f, 1f)
        val coverageWindowHeight =
                ((if (rotateSwap) viewWidth else viewHeight) / scale / bufferHeight).coerceIn(0f, 1f)
        // Example: view 1080x2400, buffer 1920x1080, rotated 90: scale = max(1080/1080, 2400/1920)
        // = 1.25; width fraction 2400/1.25/1920 = 1.0; height fraction 1080/1.25/1080 = 0.8; the
        // window starts at (0, 0.1) with size 1 x 0.8.
        session.setPreviewWindow(
                (1f - coverageWindowWidth) / 2f,
                (1f - coverageWindowHeight) / 2f,
                coverageWindowWidth,
                coverageWindowHeight,
        )

        val transform = Matrix()
        // TextureView stretches the buffer over the view by default; this scale cancels that,
        // leaving the content at buffer pixel size.
        transform.setScale(bufferWidth / viewWidth, bufferHeight / viewHeight)
        // Centered on the origin, the buffer is scaled uniformly, rotated, then moved to the view
        // center, so the crop stays centered.
        transform.postTranslate(-bufferWidth / 2f, -bufferHeight / 2f)
        transform.postScale(scale, scale)
        transform.postRotate(geometry.rotationDegrees.toFloat())
        transform.postTranslate(viewWidth / 2f, viewHeight / 2f)
        // The mirror flips horizontally about the view center after rotation, so it acts on the
        // image as displayed.
        if (geometry.mirrored) transform.postScale(-1f, 1f, viewWidth / 2f, viewHeight / 2f)
        textureView.setTransform(transform)
    }

    /**
     * A missing display counts as no rotation.
     */
    private fun displayRotationDegrees(): Int =
            when (textureView.display?.rotation ?: Surface.ROTATION_0) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
}
