/*
 * Bridges JavaScript calls to one camera session shared through CameraSessionHolder, and also
 * handles camera permission, gravity readings and screen orientation. Each session function
 * fetches the session again through sessionOrNull. When no session is available, open,
 * startPreview and advancedInfo reject with NO_CONTEXT, while the other functions resolve a
 * placeholder map shaped like the normal result. Destroying the last preview view, or destroying
 * the module, closes the session and clears it from the holder. The permission flag lives in the
 * companion, so it is shared by every module instance until OnDestroy resets it.
 */
package expo.modules.lightshadowcamera

import android.Manifest
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class LightShadowCameraModule : Module() {
  companion object {
    private const val CAMERA_MODULE_NAME = "LightShadowCamera"
    private const val MODULE_VERSION = "0.1.0"
    private const val CAMERA_PERMISSION_REQUEST = 4711
    private const val PERMISSION_GRANTED = "granted"
    private const val PERMISSION_DENIED = "denied"
    private const val PERMISSION_UNDETERMINED = "undetermined"

    /**
     * Marked volatile because async functions may run on different threads and must all see
     * whether the system dialog was already requested.
     */
    @Volatile
    private var permissionDialogShown = false
  }

  override fun definition() = ModuleDefinition {
    Name(CAMERA_MODULE_NAME)

    // This function never rejects and always resolves "granted", "denied" or "undetermined". It
    // returns without waiting for the user's answer, so callers must call it again to learn the
    // outcome.
    AsyncFunction("requestPermission") { promise: Promise ->
      val context = appContext.reactContext

      if (context == null) {
        promise.resolve(PERMISSION_UNDETERMINED)
        return@AsyncFunction
      }

      val granted =
        context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

      if (granted) {
        promise.resolve(PERMISSION_GRANTED)
        return@AsyncFunction
      }

      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(PERMISSION_UNDETERMINED)
        return@AsyncFunction
      }

      // 只弹一次系统授权框；之后若系统不再给出说明提示则视为 denied，否则仍为 undetermined。
      val canRetry = activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)
      // The rationale check is read before any new request. On the first call the dialog is
      // requested and the result is "undetermined". On a later call, a true rationale (the user
      // declined but can be asked again) stays "undetermined", and false becomes "denied". The
      // flag is checked first because the rationale is also false before any request has been
      // made.
      if (!permissionDialogShown) {
        permissionDialogShown = true
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        promise.resolve(PERMISSION_UNDETERMINED)
      } else {
        promise.resolve(if (canRetry) PERMISSION_UNDETERMINED else PERMISSION_DENIED)
      }
    }

    // Only open, startPreview and advancedInfo reject when there is no session, so callers must
    // handle that error for these three.
    AsyncFunction("open") { cameraId: String, promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        promise.reject("NO_CONTEXT", "相机上下文丢失，请重建预览页后重试", null)
        return@AsyncFunction
      }
      session.open(cameraId, promise)
    }

    // Always resolves, even when there is no session to close, so calling close more than once
    // does no harm.
    AsyncFunction("close") { promise: Promise ->
      sessionOrNull()?.close()
      promise.resolve()
    }

    AsyncFunction("startPreview") { promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        promise.reject("NO_CONTEXT", "相机上下文丢失，请重建预览页后重试", null)
        return@AsyncFunction
      }
      session.startPreview(promise)
    }

    AsyncFunction("stopPreview") { promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        promise.resolve()
        return@AsyncFunction
      }
      session.stopPreview(promise)
    }

    // The placeholder keeps the keys of a real apply result, with numeric fields set to 0.0, so
    // callers can read it without a null check.
    AsyncFunction("apply") { params: Map<String, Any?>, promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        // 没有会话时返回空结果占位，而不是 reject。
        promise.resolve(mapOf("results" to emptyList<Map<String, Any?>>(), "exposureNanos" to 0.0, "generation" to 0.0))
        return@AsyncFunction
      }
      session.applyParams(params, promise)
    }

    AsyncFunction("advancedInfo") { promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        promise.reject("NO_CONTEXT", "相机上下文丢失，请重建预览页后重试", null)
        return@AsyncFunction
      }
      session.advancedInfo(promise)
    }

    AsyncFunction("readSensor") { promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        // 会话不存在：只报告未激活与默认计数器。
        promise.resolve(
          mapOf(
            "sessionActive" to false,
            "generation" to 0.0
          )
        )
        return@AsyncFunction
      }
      session.readSensor(promise)
    }

    AsyncFunction("setMetering") { params: Map<String, Any?>, promise: Promise ->
      val session = sessionOrNull()
      // Echoes the requested mode, or "evaluative" when none was given, so the caller can see
      // which mode was not applied.
      if (session == null) {
        promise.resolve(
          mapOf(
            "applied" to false,
            "mode" to (params["mode"] ?: "evaluative"),
            "afMode" to null,
            "detail" to "相机上下文丢失"
          )
        )
        return@AsyncFunction
      }
      session.setMetering(params, promise)
    }

    AsyncFunction("readLevel") { promise: Promise ->
      val session = sessionOrNull()
      if (session == null) {
        promise.resolve(
          mapOf(
            "available" to false,
            "pitchDegrees" to 0.0,
            "rollDegrees" to 0.0,
            "detail" to "相机上下文丢失"
          )
        )
        return@AsyncFunction
      }
      session.readLevel(promise)
    }

    // 重力读数不依赖相机会话。
    AsyncFunction("readGravity") { promise: Promise ->
      GravityProbe.read(appContext.reactContext, promise)
    }

    // 主动停止重力探测。
    AsyncFunction("stopGravity") { promise: Promise ->
      GravityProbe.stop()
      promise.resolve()
    }

    // 屏幕转向。action：'auto'（释放锁定）/ 'portrait' / 'landscape'。
    AsyncFunction("setOrientation") { action: String, promise: Promise ->
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.resolve(orientationMap(false, action, "当前没有前台 Activity，屏幕转不动"))
        return@AsyncFunction
      }
      // "landscape" maps to the sensor variant, so either landscape direction is allowed. Any
      // other string maps to null and is reported back as not applied.
      val orientation: Int? = when (action) {
        "auto" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else -> null
      }
      if (orientation == null) {
        promise.resolve(orientationMap(false, action, "不认的方向模式：${action}"))
        return@AsyncFunction
      }
      // The requested orientation is set on the UI thread, and any exception becomes an
      // applied=false result, so this function never rejects.
      activity.runOnUiThread {
        try {
          activity.requestedOrientation = orientation
          promise.resolve(
            orientationMap(true, action, "已切到 ${action}")
          )
        } catch (error: Exception) {
          promise.resolve(orientationMap(false, action, "setRequestedOrientation 抛了：${error.message}"))
        }
      }
    }

    AsyncFunction("setFlashMode") { mode: String, promise: Promise ->
      val session = sessionOrNull()
      // Resolves status "closed" instead of rejecting, matching the shape of a normal flash
      // result.
      if (session == null) {
        promise.resolve(mapOf(
          "field" to "flash", "status" to "closed",
          "value" to null, "detail" to "相机未初始化"
        ))
        return@AsyncFunction
      }
      session.setFlashMode(mode, promise)
    }

    AsyncFunction("capture") { promise: Promise ->
      val session = sessionOrNull()
      // A missing session yields zero dimensions and a null path, with the explanation in
      // galleryError.
      if (session == null) {
        promise.resolve(mapOf(
          "path" to null, "width" to 0, "height" to 0, "rotationDegrees" to 0,
          "galleryPath" to null, "galleryError" to "相机还没打开，没拍成"
        ))
        return@AsyncFunction
      }
      session.capture(promise)
    }

    // Returns the constant directly with no promise, unlike the other functions.
    AsyncFunction("getModuleVersion") {
      MODULE_VERSION
    }

    View(LightShadowCameraView::class) {
      Name("LightShadowCameraPreview")

      // The shared session is torn down only when the holder reports no registered views, so a
      // preview still on screen keeps its session.
      OnViewDestroys { _ ->
        if (CameraSessionHolder.getViews().isEmpty()) {
          CameraSessionHolder.current()?.close()
          CameraSessionHolder.setSession(null)
          CameraSessionHolder.setManager(null)
        }
      }
    }

    // Unlike view teardown, this step runs unconditionally. It also clears the view list and
    // resets the permission flag, so a later module instance can request the dialog again.
    OnDestroy {
      CameraSessionHolder.current()?.close()
      CameraSessionHolder.setSession(null)
      CameraSessionHolder.setManager(null)
      CameraSessionHolder.clearViews()
      permissionDialogShown = false
    }
  }

  // 构造屏幕转向的结果。
  private fun orientationMap(applied: Boolean, mode: String, detail: String): Map<String, Any?> =
    mapOf("applied" to applied, "mode" to mode, "detail" to detail)

  // 从 CameraSessionHolder 取共享相机会话；没有 reactContext 时返回 null。
  private fun sessionOrNull(): Camera2Session? {
    // The session is not cached in this module, and the holder is asked again on every call. This
    // way a teardown in OnViewDestroys or OnDestroy is seen by the next call.
    val context = appContext.reactContext ?: return null
    return CameraSessionHolder.ensure(context)
  }
}
