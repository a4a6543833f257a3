/*
 * Drives a Camera2 session by keeping the user's manual exposure, white balance, focus, zoom and
 * metering choices in fields and writing them into CaptureRequest builders for one-off requests on
 * the session held by holder. Each entry point first takes device, session, surfaces and a
 * snapshot of the preview request under the instance lock, then issues camera calls outside it.
 * Still capture stops the repeating request, queues a completion slot and sends one
 * TEMPLATE_STILL_CAPTURE request that reports through stillCallback on workerHandler. The one-shot
 * AF trigger calls restartRepeating once its request completes. applyInto turns an incoming
 * settings map into builder keys and appends one status entry per handled key.
 */
package expo.modules.lightshadowcamera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import expo.modules.kotlin.Promise
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong

class Camera2Session {
    private val workerHandler: Handler
    /**
     * Callbacks that receive a still-capture result map; capture adds a waiter's slot here before
     * the request is issued.
     */
    private val pendingCaptures: ConcurrentLinkedQueue<(Map<String, Any?>) -> Unit>
    private val holder: Holder
    private val stillCallback: CameraCaptureSession.CaptureCallback
    /**
     * Marked volatile so a write from one thread is visible to readers on another even outside the
     * lock.
     */
    @Volatile private var previewSurface: Surface? = null
    /**
     * Used when holder has no preview request builder, as the request to copy keys from.
     */
    private var lastPreviewRequest: CaptureRequest? = null
    /**
     * Sensor values remembered between calls; setting ISO or exposure time alone fills the other
     * from these, or from a fallback, so manual AE always has both.
     */
    private var isoValue: Int? = null
    private var exposureNanosValue: Long? = null
    private var gainsValue: Triple<Float, Float, Float>? = null
    private var colorTemperatureValue: Int? = null
    private var biasSteps: Int = 0
    private var zoomValue: Float = 1f
    private var focusDiopters: Float? = null

    /**
     * Read by applyMeteringInto: "spot" and "centerWeighted" pick fixed AE regions; any other
     * value uses the metering point if one is set.
     */
    private var meteringMode: String? = null

    /**
     * Expected as fractions in 0..1; a point outside that range makes applyMeteringInto return
     * false before writing any region.
     */
    private var meterPointX: Float? = null
    private var meterPointY: Float? = null

    /**
     * Set true by the ISO and exposure-time paths and false by the exposure-compensation path,
     * which turns AE back on.
     */
    private var manualExposureActive = false

    /**
     * Sends one preview-template request with AF forced to AUTO and a START trigger; it returns
     * silently when device, session or preview surface is missing.
     */
    private fun triggerFocusOnce() {
        val device: CameraDevice?
        val session: CameraCaptureSession?
        val previewSurf: Surface?
        val capturedRequest: CaptureRequest?
        synchronized(this) {
            device = holder.device; session = holder.session
            previewSurf = previewSurface
            // build() takes a snapshot of the current preview settings; the last stored request is
            // used only when there is no builder.
            capturedRequest = holder.previewRequest?.build() ?: lastPreviewRequest
        }
        if (device == null || session == null || previewSurf == null) return
        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(previewSurf)
            // Order matters: stored state first, then keys from the preview snapshot, then
            // metering, so each later step overrides the earlier one.
            synchronized(this) {
                copyStateInto(builder)
                capturedRequest?.let { copyKeysFrom(it, builder) }
                applyMeteringInto(builder)
            }
            // Set after metering so the trigger request always uses AUTO, even where manual focus
            // had turned AF off.
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
            session.capture(builder.build(), object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureCompleted(
                    completed: CameraCaptureSession,
                    request: CaptureRequest,
                    result: TotalCaptureResult
                ) {
                    restartRepeating()
                }
            }, workerHandler)
        } catch (e: Exception) {
        }
    }

    /**
     * Returns true when it wrote any AE or AF region key. For a 4000x3000 active array, spotHalf
     * is 3000/8 = 375, giving a spot about 374 px wide, and cwHalf is 1500, giving a centered
     * 1500x1500 box.
     */
    private fun applyMeteringInto(builder: CaptureRequest.Builder): Boolean {
        val characteristics = holder.characteristics ?: return false
        val maxAE = intOf(characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE), 0)
        val maxAF = intOf(characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF), 0)
        val active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return false
        val px = meterPointX; val py = meterPointY
        val hasPoint = px != null && py != null
        var applied = false

        if (hasPoint && (px!! < 0f || px > 1f || py!! < 0f || py > 1f)) {
            return false
        }

        // A separate Rect so the clamped results never share the characteristics object.
        val active2 = android.graphics.Rect(active.left, active.top, active.right, active.bottom)
        val spotHalf = maxOf(1, minOf(active2.width(), active2.height()) / 8)
        val spotRect = if (hasPoint) {
            // The view fraction is converted by viewFractionToBuffer, then scaled onto the active
            // array; rx 0.5 on a 4000-wide array with left 0 gives cx 2000.
            val (rx, ry) = viewFractionToBuffer(px!!, py!!)
            val cx = active2.left + (rx * active2.width()).roundToInt()
            val cy = active2.top + (ry * active2.height()).roundToInt()
            clampRect(android.graphics.Rect(cx - spotHalf / 2, cy - spotHalf / 2,
                cx + spotHalf / 2, cy + spotHalf / 2), active2)
        } else {
            clampRect(android.graphics.Rect(
                active2.centerX() - spotHalf / 2, active2.centerY() - spotHalf / 2,
                active2.centerX() + spotHalf / 2, active2.centerY() + spotHalf / 2), active2)
        }

        val cwHalf = maxOf(1, minOf(active2.width(), active2.height()) / 2)
        val cwRect = clampRect(android.graphics.Rect(
            active2.centerX() - cwHalf / 2, active2.centerY() - cwHalf / 2,
            active2.centerX() + cwHalf / 2, active2.centerY() + cwHalf / 2), active2)

        // Regions are written only when the device reports at least one AE region. Weights are
        // 1000 for spot, 800 for center-weighted and 700 for a bare point; with no point and no
        // mode, null clears the AE regions.
        if (maxAE > 0) {
            val regions = when (meteringMode) {
                "spot" -> arrayOf(MeteringRectangle(spotRect, 1_000))
                "centerWeighted" -> arrayOf(MeteringRectangle(cwRect, 800))
                else -> if (hasPoint) arrayOf(MeteringRectangle(spotRect, 700)) else null
            }
            builder.set(CaptureRequest.CONTROL_AE_REGIONS, regions)
            applied = true
        }

        // With a point and no manual focus distance, AF goes to AUTO on the spot. With no point,
        // the AF regions are cleared. A point while manual focus is set leaves AF untouched.
        if (maxAF > 0) {
            if (focusDiopters == null && hasPoint) {
                builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(MeteringRectangle(spotRect, 1_000)))
                applied = true
            } else if (!hasPoint) {
                builder.set(CaptureRequest.CONTROL_AF_REGIONS, null)
                applied = true
            }
        }

        return applied
    }

    /**
     * Keeps the rectangle inside bounds and at least 1 px wide and high. With bounds 0..4000, a
     * candidate left of 4100 becomes 3999 and its right edge becomes 4000.
     */
    private fun clampRect(candidate: android.graphics.Rect, bounds: android.graphics.Rect): android.graphics.Rect {
        val left = min(max(candidate.left, bounds.left), bounds.right - 1)
        val top = min(max(candidate.top, bounds.top), bounds.bottom - 1)
        val right = max(min(candidate.right, bounds.right), left + 1)
        val bottom = max(min(candidate.bottom, bounds.bottom), top + 1)
        return android.graphics.Rect(left, top, right, bottom)
    }

    /**
     * Settles the promise through CaptureWaiter. When device, session or reader is missing, it
     * resolves with captureMap(null, 0, 0, 0) instead of rejecting.
     */
    fun capture(promise: Promise) {
        val device: CameraDevice?
        val session: CameraCaptureSession?
        val reader: ImageReader?
        val capturedRequest: CaptureRequest?
        synchronized(this) {
            device = holder.device; session = holder.session
            reader = holder.imageReader
            capturedRequest = holder.previewRequest?.build() ?: lastPreviewRequest
        }
        if (device == null || session == null || reader == null) {
            promise.resolve(captureMap(null, 0, 0, 0))
            return
        }
        val waiter = CaptureWaiter(promise)
        pendingCaptures.add(waiter.slot)
        // The waiter is given 6000 ms.
        waiter.arm(6_000L)
        try {
            val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            synchronized(this) {
                // Copies the preview snapshot when one exists, so the still matches what was on
                // screen; stored field state is used only without one.
                if (capturedRequest != null) copyKeysFrom(capturedRequest, builder)
                else copyStateInto(builder)
            }
            builder.addTarget(reader.surface)
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
            builder.set(CaptureRequest.CONTROL_CAPTURE_INTENT,
                CaptureRequest.CONTROL_CAPTURE_INTENT_STILL_CAPTURE)
            // Repeating preview is stopped before the single still request, and nothing in this
            // method restarts it.
            session.stopRepeating()
            session.capture(builder.build(), stillCallback, workerHandler)
        } catch (error: Exception) {
            // Any failure creating or sending the request goes to the waiter, which settles the
            // promise.
            waiter.fail(error)
        }
    }

    /**
     * Handles each present key independently, in this fixed order, and does nothing without
     * characteristics. Because exposureEvMillis runs after iso and exposureNanos, a map with all
     * three ends with AE on and manualExposureActive false.
     */
    private fun applyInto(
        builder: CaptureRequest.Builder,
        request: Map<String, Any?>,
        results: MutableList<Map<String, Any>>,
    ) {
        val characteristics = holder.characteristics ?: return

        request["iso"]?.let {
            val iso = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
            val requested = num(it).roundToInt()
            // When no sensitivity range is reported, 100–1600 is assumed; a request of 3200 then
            // stores 1600.
            val value = if (iso == null) clampInt(requested, 100, 1_600)
                else clampInt(requested, intOf(iso.lower, 100), intOf(iso.upper, 1_600))
            isoValue = value
            manualExposureActive = true
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, value)
            // Manual AE needs an exposure time too, so the stored one or a fallback is written and
            // kept.
            val time = exposureNanosValue ?: fallbackExposure(characteristics)
            exposureNanosValue = time
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, time)
            results += entry("iso", statusFor(value, requested), value.toDouble(),
                if (iso == null) "设备未上报 ISO 范围，按 100–1600 处理" else null)
        }

        request["exposureNanos"]?.let {
            val (floor, ceiling) = minExposureNanos(characteristics) to maxExposureNanos(characteristics)
            val requested = num(it).roundToLong()
            // truncated to whole microseconds
            val value = clampLong(requested, floor, ceiling) / 1_000L * 1_000L
            exposureNanosValue = value
            manualExposureActive = true
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, value)
            val sensitivity = isoValue ?: fallbackIso(characteristics)
            isoValue = sensitivity
            builder.set(CaptureRequest.SENSOR_SENSITIVITY, sensitivity)
            results += entry("exposureNanos", statusFor(value, requested), value.toDouble(),
                if (value != requested) "设备可用曝光 ${floor/1e3}–${ceiling/1e3} 微秒" else null)
        }

        request["whiteBalance"]?.let {
            // A non-map value is skipped with no result entry.
            val wb = it as? Map<*, *> ?: return@let
            val kelvin = num(wb["kelvin"]).roundToInt()
            // When AWB cannot be turned off, the entry is reported as unsupported and the stored
            // gains stay unchanged.
            if (!awbCanTurnOff(characteristics)) {
                results += entry(
                    "whiteBalanceK", "unsupported", kelvin.toDouble(),
                    "本机不允许关掉自动白平衡，色温增益会被自动白平衡重算，滑块的色温值改不动画面，请改用白平衡预设档位",
                )
                return@let
            }
            val red = num(wb["red"]).toFloat()
            val green = num(wb["green"]).toFloat()
            val blue = num(wb["blue"]).toFloat()
            val gains = normalizeGains(red, green, blue)
            gainsValue = gains
            // Cleared so that the explicit gains, not a stored temperature, are what is kept.
            colorTemperatureValue = null
            applyManualGains(builder, gains)
            results += entry("whiteBalanceK", "applied", kelvin.toDouble(), null)
        }

        request["exposureEvMillis"]?.let {
            val step = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
            val range = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
            if (step == null || range == null || step.toDouble() <= 0) {
                results += entry("exposureEvMillis", "unsupported", null, "设备未上报曝光补偿步进或范围")
                return@let
            }
            val stepValue = step.toDouble()
            // Millis to EV. With a step of 1/3 and a range of -12..12, the bounds are ±4 EV. A
            // request of 1500 gives 4.5 steps, which rounds to 5, so the applied value is 1667
            // millis.
            val evValue = num(it) / 1_000.0
            val min = intOf(range.lower, 0) * stepValue
            val max = intOf(range.upper, 0) * stepValue
            // min/max order the bounds before coerceIn, which requires the lower bound first.
            val nextBias = (evValue.coerceIn(min(min, max), max(min, max)) / stepValue).roundToInt()
            biasSteps = nextBias
            manualExposureActive = false
            builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, nextBias)
            val appliedEvMillis = (nextBias * stepValue * 1_000).roundToInt()
            results += entry("exposureEvMillis", statusFor(appliedEvMillis, num(it).roundToInt()),
                appliedEvMillis.toDouble(),
                if (appliedEvMillis != num(it).roundToInt()) "设备只能达成 ${appliedEvMillis/1_000.0} 档" else null)
        }

        // Aperture is never written. The entry is always unsupported and, for a lens with several
        // f-numbers, reports the closest one: 2.0 against [1.8, 2.4] reports 1.8.
        request["aperture"]?.let {
            val fNumbers = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.toList() ?: emptyList()
            val requestedF = num(it)
            if (fNumbers.size < 2) {
                results += entry("aperture", "unsupported", null, "镜头为固定光圈")
            } else {
                val nearestF = fNumbers.minByOrNull { candidate -> kotlin.math.abs(candidate - requestedF) }
                val current = nearestF?.toDouble() ?: requestedF
                results += entry("aperture", "unsupported", current,
                    "Android 公开 API 不允许写入光圈，本机可用档位为 " + fNumbers.joinToString { f -> f.toString() })
            }
        }

        request["focusDiopters"]?.let {
            // A minimum focus distance of 0 or missing is treated as no manual focus; otherwise
            // the request is clamped to 0..minimum diopters and AF is turned off.
            val minimumFocus = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
            if (minimumFocus <= 0f) {
                results += entry("focusDiopters", "unsupported", null, "镜头不支持手动对焦")
                return@let
            }
            val requested = num(it).toFloat()
            val value = requested.coerceIn(0f, minimumFocus)
            focusDiopters = value
            builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, value)
            results += entry("focusDiopters", statusFor(value.toDouble(), requested.toDouble()), value.toDouble(), null)
        }

        request["zoom"]?.let {
            // A maximum of 1 or missing means no zoom headroom; otherwise the request is clamped
            // to 1..maxZoom.
            val maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
            if (maxZoom <= 1f) {
                results += entry("zoom", "unsupported", null, "设备没有数字变焦余量")
                return@let
            }
            val requested = num(it).toFloat()
            val value = requested.coerceIn(1f, maxZoom)
            zoomValue = value
            applyZoom(builder, value)
            results += entry("zoom", statusFor(value.toDouble(), requested.toDouble()), value.toDouble(), null)
        }

        // Advanced keys are applied last, after every basic key above, with the same
        // characteristics.
        applyAdvancedInto(builder, request, results, characteristics)
    }

    /**
     * Maps a string option to a constant through toConstant. An unknown name reports the accepted
     * names, and a constant missing from available reports the device's names through toName,
     * dropping constants with no name. A null available list allows any known constant.
     */
    private fun enumField(
        request: Map<String, Any?>,
        key: String,
        field: String,
        builder: CaptureRequest.Builder,
        target: CaptureRequest.Key<Int>,
        available: IntArray?,
        toConstant: Map<String, Int>,
        toName: Map<Int, String>,
        results: MutableList<Map<String, Any>>,
    ) {
        val name = request[key] as? String ?: return
        val value = toConstant[name]
        if (value == null) {
            results += entry(field, "unsupported", null, "$key 没有 $name 这一档，可选 ${toConstant.keys.joinToString("/")}")
            return
        }
        if (available != null && value !in available) {
            results += entry(
                field, "unsupported", null,
                "本机不支持 $name，可选 ${available.mapNotNull { toName[it] }.joinToString("/")}",
            )
            return
        }
        builder.set(target, value)
        // The applied value is reported as the numeric constant, not the name.
        results += entry(field, "applied", value.toDouble(), null)
    }

    private fun availableModes(chars: CameraCharacteristics, key: CameraCharacteristics.Key<IntArray>): IntArray? {
        // Null when the device does not report the key.
        return chars.get(key)
    }

    /**
     * Prefers HIGH_QUALITY, then FAST. With no reported list it returns HIGH_QUALITY, and with a
     * list containing neither it still returns FAST.
     */
    private fun autoColorCorrectionMode(chars: CameraCharacteristics): Int {
        val modes = availableModes(chars, CameraCharacteristics.COLOR_CORRECTION_AVAILABLE_MODES) ?: return CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY
        return listOf(
            CaptureRequest.COLOR_CORRECTION_MODE_HIGH_QUALITY,
            CaptureRequest.COLOR_CORRECTION_MODE_FAST,
        ).firstOrNull(modes::contains) ?: CaptureRequest.COLOR_CORRECTION_MODE_FAST
    }

}
