/*
 * Camera2Session keeps the state of one Camera2 session: the manual settings asked for (ISO,
 * shutter, white balance, zoom, focus, metering, crop) and volatile copies of the values the
 * camera last reported for a frame. A HandlerThread made at construction backs workerHandler,
 * which runs capture timeouts. Each still capture waits as a callback in pendingCaptures, and
 * CaptureWaiter settles its Expo Promise exactly once, whether that callback is drained, times out
 * or fails. resetParameters puts every field back to its default or "not reported" value. The
 * companion object turns CameraCharacteristics into a capabilities map and builds the plain maps
 * handed back through promises.
 */
package expo.modules.lightshadowcamera

import android.content.ContentValues
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.provider.MediaStore
import android.util.Range
import android.util.Rational
import android.util.Size
import expo.modules.kotlin.Promise
import java.io.IOException
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The context is kept for the camera system service and for the contentResolver that saveToGallery
 * writes through.
 */
class Camera2Session(private val context: Context) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * The thread is started right away because workerHandler on the next line needs its looper,
     * and that looper only exists once the thread runs.
     */
    private val workerThread = HandlerThread("camera2-lab-worker").also { it.start() }
    private val workerHandler = Handler(workerThread.looper)

    private var lastPreviewRequest: CaptureRequest? = null
    /**
     * This is a FIFO of completion callbacks. drainOneCapture gives a payload to the oldest one
     * only, while drainAllCaptures gives null to each of them. The concurrent queue lets callbacks
     * be added, polled and removed from different threads.
     */
    private val pendingCaptures = ConcurrentLinkedQueue<(Map<String, Any?>?) -> Unit>()

    // ---- Camera2 手动参数意图
    private var manualExposureActive = false
    private var isoValue: Int? = null               // 手动 ISO
    private var exposureNanosValue: Long? = null    // 手动曝光时长（纳秒）
    private var gainsValue: Triple<Float, Float, Float>? = null  // 白平衡三通道增益 (r, g, b)
    private var colorTemperatureValue: Int? = null  // 色温
    /**
     * 1f is the default that resetParameters restores, and it matches the minZoom of 1.0 reported
     * in the capabilities.
     */
    private var zoomValue = 1f
    private var biasSteps = 0                       // CONTROL_AE_EXPOSURE_COMPENSATION 步数
    private var focusDiopters: Float? = null        // 手动焦距（屈光度）
    /**
     * Only "on" and "torch" mean anything to flashModeToAndroid. Any other string maps to
     * FLASH_MODE_OFF.
     */
    private var flashValue = "off"
    private var meteringMode = "evaluative"
    private var meterPointX: Float? = null
    private var meterPointY: Float? = null
    /**
     * The crop defaults of origin 0,0 with width and height 1 are the values resetParameters
     * restores.
     */
    private var cropLeft = 0f
    private var cropTop = 0f
    private var cropWidth = 1f
    private var cropHeight = 1f
    private var previewRotation = 0
    private var previewMirrored = false
    private var stillSize: Size? = null
    /**
     * This is -1 until a still generation is recorded, and resetParameters sets it back to -1.
     */
    private var stillGeneration: Long = -1

    // ---- 相机上报的最近一帧数值；都从 0/空开始。
    @Volatile private var lastAperture = 0f
    @Volatile private var lastFocusDistance = 0f
    @Volatile private var lastZoomRatio = 0f
    @Volatile private var lastColorTemperature = 0
    @Volatile private var lastGains: FloatArray? = null   // [r,g,b]
    @Volatile private var lastAppliedBiasSteps: Int? = null
    @Volatile private var lastCropWidth = 0
    /**
     * 0 means no exposure reported yet. currentExposureNanos and fallbackExposure only trust this
     * value when it is above 0.
     */
    @Volatile private var lastExposureNanos: Long = 0L
    @Volatile private var lastIso: Int = 0
    @Volatile private var lastFrameNumber: Long = -1L
    @Volatile private var lastSensorTimestamp: Long = 0L
    @Volatile private var lastFrameDurationNanos: Long = 0L
    // 3A/模式枚举值；-1 表示尚未上报。
    @Volatile private var lastAeState = -1
    @Volatile private var lastAfState = -1
    @Volatile private var lastAeMode = -1
    @Volatile private var lastAfMode = -1
    @Volatile private var lastAwbMode = -1
    @Volatile private var lastFlashMode = -1
    @Volatile private var lastTonemapMode = -1
    @Volatile private var lastNoiseReductionMode = -1
    @Volatile private var lastAntibandingMode = -1
    @Volatile private var lastEdgeMode = -1
    @Volatile private var lastTestPatternMode = -1
    @Volatile private var lastFaceCount = 0

    /**
     * The result is a pair of (content URI string, error message), and exactly one side is
     * non-null. RELATIVE_PATH and IS_PENDING only exist from Android Q on, hence the version gate.
     * The row is created with IS_PENDING=1 so the half-written image stays hidden until its bytes
     * are in, and then it is flipped to 0.
     */
    private fun saveToGallery(displayName: String, bytes: ByteArray): Pair<String?, String?> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return null to "本机 Android ${Build.VERSION.SDK_INT} 不支持媒体库直插，照片只在应用目录"
        }
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/LightShadow")
            put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis())
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        // If insert gives null, nothing was created, so the function returns the error pair
        // without any cleanup.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
            ?: return null to "相册没收下这张照片：媒体库拒绝建记录"
        return try {
            // A null stream becomes an IOException so it takes the same catch path, which deletes
            // the row just inserted.
            resolver.openOutputStream(uri)?.use { it.write(bytes) } ?: throw IOException("媒体库没给出可写的输出流")
            // Clearing first makes the update send only IS_PENDING=0, not the name, MIME type and
            // path again.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            uri.toString() to null
        } catch (exception: Exception) {
            // Deleting on any failure keeps a pending, empty entry from being left in the media
            // store.
            resolver.delete(uri, null, null)
            null to "相册写入失败：${exception.message ?: exception.javaClass.simpleName}"
        }
    }

    /**
     * Only the oldest waiter gets this payload. If the queue is empty, the payload is dropped.
     */
    private fun drainOneCapture(payload: Map<String, Any?>) {
        val complete = pendingCaptures.poll() ?: return
        complete(payload)
    }

    /**
     * Null tells each waiter there is no photo. CaptureWaiter.finish turns that into an empty
     * captureMap instead of a rejection.
     */
    private fun drainAllCaptures() {
        while (true) {
            val complete = pendingCaptures.poll() ?: return
            complete(null)
        }
    }

    /**
     * Requested settings and reported values are both cleared. That way the fallbacks below start
     * from the camera characteristics, not from frames of an earlier session.
     */
    private fun resetParameters() {
        manualExposureActive = false
        isoValue = null
        exposureNanosValue = null
        gainsValue = null
        colorTemperatureValue = null
        lastPreviewRequest = null
        biasSteps = 0
        focusDiopters = null
        zoomValue = 1f
        flashValue = "off"
        meteringMode = "evaluative"
        meterPointX = null
        meterPointY = null
        cropLeft = 0f
        cropTop = 0f
        cropWidth = 1f
        cropHeight = 1f
        previewRotation = 0
        previewMirrored = false
        stillSize = null
        stillGeneration = -1
        lastExposureNanos = 0
        lastIso = 0
        lastFrameNumber = -1
        lastSensorTimestamp = 0
        lastFrameDurationNanos = 0
        lastFocusDistance = 0f
        lastAperture = 0f
        lastZoomRatio = 0f
        lastColorTemperature = 0
        lastGains = null
        lastAppliedBiasSteps = null
        lastCropWidth = 0
        lastAeState = -1
        lastAfState = -1
        lastAeMode = -1
        lastAfMode = -1
        lastAwbMode = -1
        lastFlashMode = -1
        lastTonemapMode = -1
        lastNoiseReductionMode = -1
        lastAntibandingMode = -1
        lastEdgeMode = -1
        lastTestPatternMode = -1
        lastFaceCount = 0
    }

    /**
     * The reported exposure wins, then the requested one, then 0. For example, lastExposureNanos 0
     * with exposureNanosValue 10_000_000 gives 10 ms.
     */
    private fun currentExposureNanos(): Long = if (lastExposureNanos > 0) lastExposureNanos else exposureNanosValue ?: 0L

    /**
     * If the characteristics give no exposure range, the floor is 100_000 ns (0.1 ms).
     */
    private fun minExposureNanos(chars: CameraCharacteristics): Long =
        chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.lower?.toLong()
            ?: 100_000L

    /**
     * This takes the larger of the exposure range's upper bound (or 1 s) and the max frame
     * duration (or 0). For example, an upper bound of 0.5 s with a max frame duration of 0.8 s
     * gives 0.8 s.
     */
    private fun maxExposureNanos(chars: CameraCharacteristics): Long =
        maxOf(
            chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.upper?.toLong()
                ?: 1_000_000_000L,
            chars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION) ?: 0L
        )

    /**
     * Without a reported exposure, 33 ms is clamped into the sensor range. With a range of
     * 100_000..20_000_000 ns, the result is 20_000_000.
     */
    private fun fallbackExposure(chars: CameraCharacteristics): Long =
        if (lastExposureNanos > 0) lastExposureNanos
        else clampLong(33_000_000L, minExposureNanos(chars), maxExposureNanos(chars))

    /**
     * Without a reported ISO, this uses the lowest sensitivity the sensor supports, or 100 if no
     * range is given.
     */
    private fun fallbackIso(chars: CameraCharacteristics): Int =
        if (lastIso > 0) lastIso
        else chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.lower
            ?: 100

    /**
     * Any facing other than "front" selects the back lens. An exception while listing cameras
     * gives null, and a camera whose characteristics throw is skipped. The first match in list
     * order is returned.
     */
    private fun findCameraId(facing: String): String? {
        val targetFacing = if (facing == "front") {
            CameraCharacteristics.LENS_FACING_FRONT
        } else {
            CameraCharacteristics.LENS_FACING_BACK
        }
        val ids = try {
            cameraManager.cameraIdList
        } catch (exception: Exception) {
            return null
        }
        return ids.firstOrNull { id ->
            val chars = try {
                cameraManager.getCameraCharacteristics(id)
            } catch (exception: Exception) {
                return@firstOrNull false
            }
            chars.get(CameraCharacteristics.LENS_FACING) == targetFacing
        }
    }

    // 一次拍照的等待者：成功、超时或失败都只结算一次 promise。
    private inner class CaptureWaiter(private val promise: Promise) {
        /**
         * This stays null until arm runs, so finish and fail only cancel a timeout that was
         * actually posted.
         */
        private var timeout: Runnable? = null
        /**
         * compareAndSet lets only the first of timeout, result or failure settle the promise. Any
         * later call returns without effect.
         */
        private val settled = AtomicBoolean(false)
        /**
         * The lambda is made once, so pendingCaptures.remove(slot) can find the exact value that
         * was queued.
         */
        val slot: (Map<String, Any?>?) -> Unit = { map -> finish(map) }

        /**
         * The timeout runs on workerHandler and settles as finish(null), the same outcome as a
         * drained capture with no photo.
         */
        fun arm(timeoutMillis: Long) {
            val runnable = Runnable { finish(null) }
            timeout = runnable
            workerHandler.postDelayed(runnable, timeoutMillis)
        }

        /**
         * A null payload (timeout or drainAllCaptures) calls restartRepeating only when no other
         * waiter is left, while a real payload never does. Null resolves as captureMap(null, 0, 0,
         * 0), so the caller sees a result with no path rather than an error.
         */
        fun finish(payload: Map<String, Any?>?) {
            if (!settled.compareAndSet(false, true)) return
            timeout?.let { workerHandler.removeCallbacks(it) }
            pendingCaptures.remove(slot)
            if (payload == null && pendingCaptures.isEmpty()) {
                restartRepeating()
            }
            promise.resolve(payload ?: captureMap(null, 0, 0, 0))
        }

        /**
         * Unlike finish, this calls restartRepeating whenever the queue is empty, and it rejects
         * with CAPTURE_FAILED instead of resolving.
         */
        fun fail(error: Exception) {
            if (!settled.compareAndSet(false, true)) return
            timeout?.let { workerHandler.removeCallbacks(it) }
            pendingCaptures.remove(slot)
            if (pendingCaptures.isEmpty()) {
                restartRepeating()
            }
            promise.reject("CAPTURE_FAILED", "拍照失败：${error.message}", error)
        }
    }

    companion object {
        /**
         * Manual exposure needs both the MANUAL_SENSOR capability and AE mode OFF. ISO and shutter
         * support also need a reported range, or, for the shutter, a max frame duration. Missing
         * values fall back to fixed defaults such as ISO 100..3200.
         */
        fun buildCapabilities(chars: CameraCharacteristics, facing: String): Map<String, Any> {
            val isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            val exposureRange = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
            val biasRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            val biasStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
            val maxFrameDuration = longOf(chars.get(CameraCharacteristics.SENSOR_INFO_MAX_FRAME_DURATION), 0L)
            val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.toList().orEmpty()
            val aeModes = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)?.toList().orEmpty()
            val afModes = chars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toList().orEmpty()
            val colorCorrectionModes =
                chars.get(CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES)?.toList().orEmpty()
            val apertures = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList().orEmpty()
            val maxZoom = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
            val minFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            val manualSensor =
                capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) &&
                    aeModes.contains(CameraCharacteristics.CONTROL_AE_MODE_OFF)
            // White balance needs both the TRANSFORM_MATRIX color correction mode and AWB mode
            // OFF. A missing AWB list counts as empty.
            val supportsWhiteBalance =
                colorCorrectionModes.contains(CameraCharacteristics.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX) &&
                    (chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: IntArray(0))
                        .contains(CameraCharacteristics.CONTROL_AWB_MODE_OFF)
            // The Kelvin limits and supportsVariableAperture are constants here, not read from the
            // characteristics. maxExposureNanos follows the same larger-of rule as the instance
            // method.
            return mapOf(
                "supportsManualExposure" to manualSensor,
                "supportsManualIso" to (manualSensor && isoRange != null),
                "supportsManualShutter" to (manualSensor && (exposureRange != null || maxFrameDuration > 0L)),
                "supportsWhiteBalance" to supportsWhiteBalance,
                "supportsVariableAperture" to false,
                "supportsManualFocus" to
                    (minFocusDistance > 0f && afModes.contains(CameraCharacteristics.CONTROL_AF_MODE_OFF)),
                "supportsFlash" to (chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true),
                "minIso" to intOf(isoRange?.lower, 100),
                "maxIso" to intOf(isoRange?.upper, 3200),
                "minExposureNanos" to longOf(exposureRange?.lower, 100_000L),
                "maxExposureNanos" to max(longOf(exposureRange?.upper, 1_000_000_000L), maxFrameDuration),
                "apertures" to apertures.map { it.toDouble() }.sorted(),
                "minWhiteBalanceK" to 2500,
                "maxWhiteBalanceK" to 10000,
                "minExposureBiasEvMillis" to biasEvMillis(biasRange, biasStep, true),
                "maxExposureBiasEvMillis" to biasEvMillis(biasRange, biasStep, false),
                "maxFocusDiopters" to minFocusDistance.toDouble(),
                "minZoom" to 1.0,
                "maxZoom" to maxZoom.toDouble(),
                "sensorOrientation" to intOf(chars.get(CameraCharacteristics.SENSOR_ORIENTATION), 0),
                "facing" to facing
            )
        }

        /**
         * The compensation step count times the step size gives EV, which is scaled by 1000 and
         * rounded. With a range of -12..12 and a step of 1/6, the lower end is -2000 and the upper
         * end 2000. If either value is missing, the result is 0.
         */
        private fun biasEvMillis(range: Range<*>?, step: Rational?, useLower: Boolean): Int {
            if (range != null && step != null) {
                return (intOf(if (useLower) range.lower else range.upper, 0) * step.toDouble() * 1000.0).roundToInt()
            }
            return 0
        }

        // 各通道先保底 0.01，再按最小通道归一并限制在 1..8。
        private fun normalizeGains(red: Float, green: Float, blue: Float): Triple<Float, Float, Float> {
            val gains = listOf(max(red, 0.01f), max(green, 0.01f), max(blue, 0.01f))
            val floor = gains.minOrNull() ?: 1f
            val scaled = gains.map { (it / floor).coerceIn(1f, 8f) }
            return Triple(scaled[0], scaled[1], scaled[2])
        }

        /**
         * Anything that is not a Number, null included, reads as 0.0.
         */
        private fun num(value: Any?): Double = (value as? Number)?.toDouble() ?: 0.0

        private fun intOf(value: Any?, fallback: Int): Int = (value as? Number)?.toInt() ?: fallback

        private fun longOf(value: Any?, fallback: Long): Long = (value as? Number)?.toLong() ?: fallback

        private fun clampInt(value: Int, floor: Int, ceiling: Int): Int = min(max(value, floor), ceiling)

        private fun clampLong(value: Long, floor: Long, ceiling: Long): Long = min(max(value, floor), ceiling)

        /**
         * The comparison is numeric, so 400 and 400.0 count as applied. null against 0 also counts
         * as applied, since both read as 0.0.
         */
        private fun statusFor(applied: Any?, requested: Any?): String =
            if (num(applied) == num(requested)) "applied" else "clamped"

        /**
         * This builds one per-field result record. value and detail may be null.
         */
        private fun entry(field: String, status: String, value: Double?, detail: String?): Map<String, Any?> {
            val map = HashMap<String, Any?>()
            map["field"] = field
            map["status"] = status
            map["value"] = value
            map["detail"] = detail
            return map
        }

        /**
         * Both numbers are returned as Doubles, not Longs.
         */
        private fun responseMap(
            results: List<Map<String, Any?>>,
            exposureNanos: Long,
            generation: Long
        ): Map<String, Any> = mapOf(
            "results" to results,
            "exposureNanos" to exposureNanos.toDouble(),
            "generation" to generation.toDouble()
        )

        private fun infoMap(permission: String, capabilities: Map<String, Any?>, generation: Long): Map<String, Any> =
            mapOf(
                "permission" to permission,
                "capabilities" to capabilities,
                "generation" to generation.toDouble()
            )

        private fun meteringMap(applied: Boolean, mode: String, afMode: String, detail: String?): Map<String, Any?> =
            mapOf(
                "applied" to applied,
                "mode" to mode,
                "afMode" to afMode,
                "detail" to detail
            )

        private fun levelMap(
            available: Boolean,
            pitchDegrees: Double,
            rollDegrees: Double,
            detail: String?
        ): Map<String, Any?> = mapOf(
            "available" to available,
            "pitchDegrees" to pitchDegrees,
            "rollDegrees" to rollDegrees,
            "detail" to detail
        )

        /**
         * The gallery and watermark fields default to null. finish uses captureMap(null, 0, 0, 0)
         * to mean "no photo".
         */
        private fun captureMap(
            path: String?,
            width: Int,
            height: Int,
            rotationDegrees: Int,
            galleryPath: String? = null,
            galleryError: String? = null,
            watermarkError: String? = null
        ): Map<String, Any?> = mapOf(
            "path" to path,
            "width" to width,
            "height" to height,
            "rotationDegrees" to rotationDegrees,
            "galleryPath" to galleryPath,
            "galleryError" to galleryError,
            "watermarkError" to watermarkError
        )

        /**
         * "on" maps to a single flash for the shot and "torch" to steady light. null or any other
         * string turns the flash off.
         */
        private fun flashModeToAndroid(mode: String?): Int = when (mode) {
            "on" -> CaptureRequest.FLASH_MODE_SINGLE
            "torch" -> CaptureRequest.FLASH_MODE_TORCH
            else -> CaptureRequest.FLASH_MODE_OFF
        }
    }
}
