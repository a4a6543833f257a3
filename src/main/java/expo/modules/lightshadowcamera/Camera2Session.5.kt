/*
 * Runs a Camera2 preview and still-capture pipeline, with every camera callback on one background
 * HandlerThread. configureSession builds a session from the preview surface and an optional JPEG
 * ImageReader. It fills a fresh TEMPLATE_PREVIEW builder with the view-side control fields, then
 * overlays the previous request's keys, and starts the builder repeating. Each completed frame
 * goes through readingCallback into readBack, which refreshes the volatile last* snapshot.
 * ensureImageReader creates or reuses the JPEG reader per generation; its listener passes each
 * image to writeJpeg and settles one queued capture. Holder and control fields are touched under
 * synchronized(this).
 */
package expo.modules.lightshadowcamera

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.RggbChannelVector
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface

import expo.modules.kotlin.Promise

import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentLinkedQueue

import kotlin.math.roundToInt

/**
 * 基于 Camera2 的预览与拍照会话。
 */
class Camera2Session(private val context: Context) {
    /**
     * Shared camera objects (characteristics, session, preview builder, image reader); the code
     * below reads or replaces them inside synchronized(this) or from methods called under that
     * lock.
     */
    private val holder = Holder()
    /**
     * Session state callbacks, per-frame results and ImageReader callbacks are all posted to this
     * one looper, so they never run concurrently with each other.
     */
    private val workerHandler = Handler(HandlerThread("LightShadowCamera2").apply { start() }.looper)
    /** 每帧捕获结果回写到最近一帧快照 */
    private val readingCallback = object : CameraCaptureSession.CaptureCallback() {
        // Called on workerHandler for every frame of the repeating request, because
        // readingCallback is the listener passed to setRepeatingRequest.
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult,
        ) {
            readBack(result)
        }
    }
    /** 拍照结果回调队列；由 ImageReader 回调在 worker 线程消费 */
    private val pendingCaptures = ConcurrentLinkedQueue<(Map<String, Any?>) -> Unit>()
    /**
     * The last request actually submitted; configureSession falls back to it as the key source
     * when holder has no preview builder.
     */
    private var lastPreviewRequest: CaptureRequest? = null
    /**
     * A cached still reader is reused only while stillGeneration equals this value.
     */
    @Volatile private var generation: Long = 0
    /** 当前静态拍照 reader 的尺寸与所属 generation */
    private var stillSize: Size? = null
    /**
     * -1 marks the still slot as empty.
     */
    private var stillGeneration: Long = -1L
    /** 视图侧设定的控制状态，复刻进每个预览请求 */
    private var manualExposureActive: Boolean = false
    private var exposureNanosValue: Long? = null
    private var isoValue: Int? = null
    /**
     * Exposure compensation in steps; 0 is never written, so the template default stays.
     */
    private var biasSteps: Int = 0
    /**
     * R, G, B gains; the single G value is used for both green channels.
     */
    private var gainsValue: Triple<Float, Float, Float>? = null
    /**
     * Kelvin; copyStateInto writes this after the manual gains, so its AWB and correction mode win
     * when both are set.
     */
    private var colorTemperatureValue: Int? = null
    /**
     * Diopters; once set, copyStateInto also switches autofocus off.
     */
    private var focusDiopters: Float? = null
    /**
     * Ratios at or below 1 leave the crop region as the template or copied keys set it.
     */
    private var zoomValue: Float = 1f
    /**
     * Mapped through flashModeToAndroid on every copyStateInto.
     */
    private var flashValue: String = "off"
    /** 最近一帧 sensor 元数据（由捕获回调更新） */
    @Volatile private var lastExposureNanos: Long = 0
    @Volatile private var lastIso: Int = 0
    @Volatile private var lastFrameDurationNanos: Long = 0
    @Volatile private var lastFrameNumber: Long = 0
    /**
     * Unlike its neighbours, reset to 0 when a result carries no timestamp.
     */
    @Volatile private var lastSensorTimestamp: Long = 0
    @Volatile private var lastFocusDistance: Float = 0f
    @Volatile private var lastAperture: Float = 0f
    @Volatile private var lastAeState: Int = 0
    @Volatile private var lastAfState: Int = 0
    @Volatile private var lastAeMode: Int = 0
    @Volatile private var lastAfMode: Int = 0
    @Volatile private var lastAwbMode: Int = 0
    @Volatile private var lastFlashMode: Int = 0
    @Volatile private var lastTonemapMode: Int = 0
    @Volatile private var lastNoiseReductionMode: Int = 0
    @Volatile private var lastAntibandingMode: Int = 0
    @Volatile private var lastEdgeMode: Int = 0
    @Volatile private var lastTestPatternMode: Int = 0
    /**
     * Only the number of detected face rectangles is kept.
     */
    @Volatile private var lastFaceCount: Int = 0
    /** 白平衡 RGGB 增益（array [R, Geven, Godd, B]） */
    @Volatile private var lastGains: FloatArray? = null
    /**
     * Updated only on API level BAKLAVA and later, so it stays 0 on older devices.
     */
    @Volatile private var lastColorTemperature: Int = 0
    /**
     * Only the crop width is kept; for example, a 2000-wide crop region stores 2000.
     */
    @Volatile private var lastCropWidth: Int = 0
    /**
     * Nullable, so "never reported" stays distinct from a reported compensation of 0.
     */
    @Volatile private var lastAppliedBiasSteps: Int? = null
    /**
     * Written only on API level R and later.
     */
    @Volatile private var lastZoomRatio: Float = 0f

    /** 设备是否支持关闭自动白平衡 */
    private fun awbCanTurnOff(chars: CameraCharacteristics): Boolean =
        (chars.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES) ?: IntArray(0))
            .contains(CameraMetadata.CONTROL_AWB_MODE_OFF)

    /** 手动 RGGB 增益：两个绿色通道共用同一增益 */
    private fun applyManualGains(builder: CaptureRequest.Builder, gains: Triple<Float, Float, Float>) {
        val chars = holder.characteristics
        // When characteristics are not loaded yet, or AWB cannot be turned off, the AWB mode is
        // left alone but the gains below are still written.
        if (chars != null && awbCanTurnOff(chars)) {
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
        }
        builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
        builder.set(
            CaptureRequest.COLOR_CORRECTION_GAINS,
            RggbChannelVector(gains.first, gains.second, gains.second, gains.third),
        )
    }

    /**
     * 把视图侧控制状态（曝光、白平衡、对焦、变焦、闪光、测光）复刻进一个预览请求构建器。
     * 调用方需持有 `synchronized(this)`。
     */
    private fun copyStateInto(builder: CaptureRequest.Builder) {
        // Manual mode: AE off, and only the non-null exposure and ISO values are set.
        if (manualExposureActive) {
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            exposureNanosValue?.let { builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, it) }
            isoValue?.let { builder.set(CaptureRequest.SENSOR_SENSITIVITY, it) }
        } else {
            // Auto mode re-enables AE explicitly, so a copied AE-off key must come from the old
            // request.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            if (biasSteps != 0) {
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, biasSteps)
            }
        }
        gainsValue?.let { applyManualGains(builder, it) }
        colorTemperatureValue?.let { kelvin ->
            builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
            // 3：按色温（CCT）做色彩校正
            builder.set(CaptureRequest.COLOR_CORRECTION_MODE, 3)
            builder.set(CaptureRequest.COLOR_CORRECTION_COLOR_TEMPERATURE, kelvin)
        }
        focusDiopters?.let { diopters ->
            builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
            builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, diopters)
        }
        val zoom = zoomValue
        if (zoom > 1f) {
            applyZoom(builder, zoom)
        }
        // Flash and metering are written on every call, unlike the optional controls above.
        applyFlash(builder)
        applyMeteringInto(builder)
    }

    private fun applyFlash(builder: CaptureRequest.Builder) {
        builder.set(CaptureRequest.FLASH_MODE, flashModeToAndroid(flashValue))
    }

    /** 把 from 中的非空键值逐个拷入 to；目标不接受的键直接跳过。 */
    private fun copyKeysFrom(from: CaptureRequest, to: CaptureRequest.Builder) {
        // Only keys present in the built request are visited, and null values are skipped.
        for (key in from.keys) {
            @Suppress("UNCHECKED_CAST")
            val typedKey = key as CaptureRequest.Key<Any>
            val value = from[typedKey] ?: continue
            // A key the target rejects is skipped, so one unsupported key does not abort the whole
            // copy.
            try {
                to.set(typedKey, value)
            } catch (e: Exception) {
            }
        }
    }

    /** 按变焦倍率在有效像素阵列中居中裁切。 */
    private fun applyZoom(builder: CaptureRequest.Builder, ratio: Float) {
        // Without characteristics or an active array size, the crop region is left unchanged.
        val chars = holder.characteristics ?: return
        val active = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
        // 每侧裁掉的比例：总裁剪量的一半
        val factor = (1f - 1f / ratio) / 2f
        val dx = (active.width() * factor).roundToInt()
        val dy = (active.height() * factor).roundToInt()
        builder.set(
            CaptureRequest.SCALER_CROP_REGION,
            Rect(active.left + dx, active.top + dy, active.right - dx, active.bottom - dy),
        )
    }

    /** 会话就绪前，把每个控制器键报成 `closed`。返回 entry 列表。 */
    private fun closedResults(request: Map<String, Any?>): List<Map<String, Any?>> = request.map { (key, value) ->
        when (key) {
            // 白平衡以 { kelvin } 形式传入，报告为 whiteBalanceK
            "whiteBalance" -> entry("whiteBalanceK", "closed",
                (value as? Map<*, *>)?.let { num(it["kelvin"]) }, detail = "相机未初始化或预览未开启")
            else -> entry(key, "closed", num(value), detail = "相机未初始化或预览未开启")
        }
    }

    /**
     * 以预览 Surface（及可选的静态拍照 reader）建立捕获会话，配置成功后启动重复预览请求。
     * promise 非空时按结果 resolve / reject。
     */
    private fun configureSession(
        device: CameraDevice,
        previewSurface: Surface,
        reader: ImageReader?,
        promise: Promise?,
    ) {
        // The preview surface always comes first; the reader surface joins only when a reader is
        // given.
        val surfaces = mutableListOf<Surface>(previewSurface)
        if (reader != null) surfaces += reader.surface
        try {
            // The StateCallback runs on workerHandler, so onConfigured is serialized with the
            // frame callbacks.
            device.createCaptureSession(
                surfaces,
                object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        // 替换旧会话，同时取出旧预览请求，供新请求继承其键值
                        val oldRequest = synchronized(this@Camera2Session) {
                            // The old session is closed before the new one is stored, so holder
                            // never holds two sessions.
                            holder.session?.close()
                            holder.session = session
                            // A live builder wins over lastPreviewRequest, so settings not yet
                            // submitted carry over too.
                            holder.previewRequest?.build() ?: lastPreviewRequest
                        }
                        val request = synchronized(this@Camera2Session) {
                            // The new builder is published before targets and state are added;
                            // restartRepeating takes the lock, so it sees it only after those
                            // locked steps finish.
                            device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).also {
                                holder.previewRequest = it
                            }
                        }
                        request.addTarget(previewSurface)
                        // 先写入控制状态，再用旧请求的键值覆盖
                        synchronized(this@Camera2Session) {
                            copyStateInto(request)
                            if (oldRequest != null) copyKeysFrom(oldRequest, request)
                        }
                        try {
                            val built = request.build()
                            // Every frame of this stream feeds readBack through readingCallback on
                            // the worker thread.
                            session.setRepeatingRequest(built, readingCallback, workerHandler)
                            // Recorded only after setRepeatingRequest returns without throwing.
                            synchronized(this@Camera2Session) { lastPreviewRequest = built }
                            notifyGeometryInvalidated()
                            promise?.resolve()
                        } catch (e: Exception) {
                            // On failure the new session stays in holder; only the promise is
                            // rejected.
                            promise?.reject("PREVIEW_FAILED", "预览启动失败：${e.message}", e)
                        }
                    }

                    // Holder is untouched here; the old session was never replaced.
                    override fun onConfigureFailed(failed: CameraCaptureSession) {
                        promise?.reject("PREVIEW_FAILED", "预览会话配置失败", null)
                    }
                },
                workerHandler,
            )
        } catch (e: Exception) {
            // Covers exceptions thrown synchronously by createCaptureSession itself, before any
            // callback.
            promise?.reject("PREVIEW_FAILED", "预览会话创建失败：${e.message}", e)
        }
    }

    /** 用最新 previewRequest 重装重复预览流 */
    private fun restartRepeating() {
        // Session and builder are read together under the lock, then used outside it so camera
        // calls never hold the monitor.
        val (session, builder) = synchronized(this) { holder.session to holder.previewRequest }
        // Before configureSession has run there is nothing to restart, and the call is a no-op.
        if (session == null || builder == null) return
        try {
            val built = builder.build()
            session.setRepeatingRequest(built, readingCallback, workerHandler)
            synchronized(this) { lastPreviewRequest = built }
        } catch (e: Exception) {
        }
    }

    /** 捕获回调拿到一帧元数据时更新快照 */
    private fun readBack(result: CaptureResult) {
        result.get(CaptureResult.SENSOR_EXPOSURE_TIME)?.let { lastExposureNanos = it }
        result.get(CaptureResult.SENSOR_SENSITIVITY)?.let { lastIso = it }
        result.get(CaptureResult.SENSOR_FRAME_DURATION)?.let { lastFrameDurationNanos = it }
        // frameNumber is always present on a result, so no null check is needed.
        lastFrameNumber = result.frameNumber
        lastSensorTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP) ?: 0L
        result.get(CaptureResult.LENS_FOCUS_DISTANCE)?.let { lastFocusDistance = it }
        result.get(CaptureResult.LENS_APERTURE)?.let { lastAperture = it }
        result.get(CaptureResult.CONTROL_AE_STATE)?.let { lastAeState = it }
        result.get(CaptureResult.CONTROL_AF_STATE)?.let { lastAfState = it }
        result.get(CaptureResult.CONTROL_AE_MODE)?.let { lastAeMode = it }
        result.get(CaptureResult.CONTROL_AF_MODE)?.let { lastAfMode = it }
        result.get(CaptureResult.CONTROL_AWB_MODE)?.let { lastAwbMode = it }
        result.get(CaptureResult.FLASH_MODE)?.let { lastFlashMode = it }
        result.get(CaptureResult.TONEMAP_MODE)?.let { lastTonemapMode = it }
        result.get(CaptureResult.NOISE_REDUCTION_MODE)?.let { lastNoiseReductionMode = it }
        result.get(CaptureResult.CONTROL_AE_ANTIBANDING_MODE)?.let { lastAntibandingMode = it }
        result.get(CaptureResult.EDGE_MODE)?.let { lastEdgeMode = it }
        result.get(CaptureResult.SENSOR_TEST_PATTERN_MODE)?.let { lastTestPatternMode = it }
        result.get(CaptureResult.STATISTICS_FACES)?.let { lastFaceCount = it.size }
        result.get(CaptureResult.COLOR_CORRECTION_GAINS)?.let {
            // Stored in [R, Geven, Godd, B] order, matching the field's comment.
            lastGains = floatArrayOf(it.red, it.greenEven, it.greenOdd, it.blue)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BAKLAVA) {
            result.get(CaptureResult.COLOR_CORRECTION_COLOR_TEMPERATURE)?.let {
                lastColorTemperature = it
            }
        }
        result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION)?.let { lastAppliedBiasSteps = it }
        result.get(CaptureResult.SCALER_CROP_REGION)?.let { lastCropWidth = it.width() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            result.get(CaptureResult.CONTROL_ZOOM_RATIO)?.let { lastZoomRatio = it }
        }
    }

    /**
     * 建一个真拍照 ImageReader：同一 generation 内复用已有 reader，
     * 否则按 JPEG 输出尺寸从大到小逐个尝试创建。返回 null 表示不可用。
     */
    private fun ensureImageReader(): ImageReader? {
        // No reader can be built before characteristics are known.
        val chars = synchronized(this) { holder.characteristics } ?: return null
        val gen = synchronized(this) { generation }
        val cached = synchronized(this) { if (stillGeneration == gen) holder.imageReader else null }
        // Reuse requires the slot's generation to still match after the locked read.
        if (cached != null && stillGeneration == gen) return cached
        cached?.close()
        val sizes = stillSizeCandidates(chars)
        var newReader: ImageReader? = null
        var newSize: Size? = null
        // Sizes come largest first; the first one ImageReader.newInstance accepts wins, and a
        // throw moves on to the next smaller size.
        for (size in sizes) {
            // maxImages=2
            val created = runCatching {
                ImageReader.newInstance(size.width, size.height, ImageFormat.JPEG, 2)
            }.getOrNull()
            if (created != null) {
                newReader = created
                newSize = size
                break
            }
        }
        val reader = newReader
        val size = newSize
        // With no usable size, the slot is cleared so later calls retry instead of reusing a stale
        // reader.
        if (reader == null || size == null) {
            // 没有可用尺寸：清空静态拍照槽
            synchronized(this) {
                holder.imageReader = null
                stillSize = null
                stillGeneration = -1
            }
            return null
        }
        reader.setOnImageAvailableListener({ r: ImageReader ->
            while (true) {
                // Drains every queued image in one callback; a null from acquireNextImage ends the
                // loop.
                val image = r.acquireNextImage() ?: break
                try {
                    if (pendingCaptures.isNullOrEmpty()) {
                        // 无 in-flight 拍照，不浪费 CPU 算水印（无人读走 bytes）
                        continue
                    }
                    val captured = writeJpeg(image)
                    // Each processed image settles exactly one pending capture, whether it
                    // succeeds or fails.
                    drainOneCapture(captured)
                } catch (e: Exception) {
                    // 单帧处理失败时仍结算队列，避免调用方一直等待
                    drainOneCapture(null)
                } finally {
                    // Closing in finally returns the buffer to the reader even on the skip or
                    // error paths; the reader holds only two images.
                    image.close()
                }
            }
        }, workerHandler)
        // Reader, size and generation are stored together so the reuse check sees a consistent
        // slot.
        synchronized(this) { holder.imageReader = reader; stillSize = size; stillGeneration = gen }
        return reader
    }

    /** 列出 JPEG 输出尺寸，去重后从大到小排序。 */
    private fun stillSizeCandidates(chars: CameraCharacteristics): List<Size> {
        // Without a stream configuration map the list is empty, and ensureImageReader returns
        // null.
        val scale = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
        val sizes = scale.getOutputSizes(ImageFormat.JPEG).orEmpty()
        // Area is computed as a Long so width × height cannot overflow; 4000×3000 = 12,000,000
        // sorts ahead of 1920×1080 = 2,073,600.
        return sizes.distinct().sortedByDescending { it.width.toLong() * it.height }
    }

    private fun writeJpeg(image: Image): Map<String, Any?> {
        // The encoded JPEG bytes are read from the first plane's buffer, from its position to its
        // limit.
        val pixels = (image.planes[0].buffer).let { buf -> ByteArray(buf.remaining()).also { buf.get(it) } }
        // The camera subfolder of the cache dir is created on first use.
        val dir = File(context.cacheDir, "camera").apply { if (!exists()) mkdirs() }
        val out = File(dir, "IMG_" + System.currentTimeMillis() + ".jpg")
        // ISO, exposure and aperture come from the latest snapshot readBack wrote, read together
        // under the lock.
        val (iso, exposure, f) = synchronized(this) { Triple(lastIso, lastExposureNanos, lastAperture) }
        val watermarked = WatermarkRenderer.apply(pixels, image.width, image.height, iso, exposure, f)
        // use closes the stream even if the write throws.
        FileOutputStream(out).use { it.write(watermarked.bytes) }
        // 把最终 JPEG 存入相册
        val (galleryPath, galleryUri) = saveToGallery(out.name, watermarked.bytes)
        // The returned map carries the cache path, the watermarked dimensions, the gallery
        // location and any watermark error.
        return captureMap(out.absolutePath, watermarked.width, watermarked.height, 0, galleryPath, galleryUri, watermarked.error)
    }

}
