/*
 * Answers JavaScript requests for the latest accelerometer reading through an Expo Promise. The
 * sensor listener is registered lazily on the first read, and each event is cached on the main
 * thread. Every call resolves with the same map keys: with no sensor, a failed registration or no
 * event yet, available is false, the axes are zero and detail says why. stop unregisters and
 * clears the cache, so the next read registers again.
 */
package expo.modules.lightshadowcamera

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise

/**
 * 加速度计探测：缓存最新一帧加速度，供读取设备方向。
 */
internal object GravityProbe : SensorEventListener {
    private var manager: SensorManager? = null
    @Volatile private var registered = false

    /**
     * 最新一帧加速度 [x, y, z]（m/s²）。
     */
    @Volatile private var sample: FloatArray? = null

    // 监听回调派到主线程。
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 首次调用时注册加速度计监听；还没有采样时返回 available=false。
     */
    fun read(context: Context?, promise: Promise) {
        // After a successful registration this branch is skipped on later reads until stop resets
        // the flag.
        if (!registered) {
            val sensorManager = context?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            if (sensorManager == null || accelerometer == null) {
                promise.resolve(map(available = false, detail = "本机没有加速度计，判不出设备方向"))
                return
            }
            manager = sensorManager
            // registerListener reports success as a Boolean, which becomes the flag directly.
            registered = sensorManager.registerListener(
                this,
                accelerometer,
                SensorManager.SENSOR_DELAY_GAME,
                handler,
            )
            if (!registered) {
                promise.resolve(map(available = false, detail = "加速度计监听注册失败"))
                return
            }
        }

        // Right after registering, no event has usually been delivered yet, so the first read
        // tends to resolve with available false.
        val sample = sample ?: run {
            promise.resolve(map(available = false, detail = "还在取加速度计的第一帧数据"))
            return
        }
        promise.resolve(
            mapOf(
                "available" to true,
                "x" to sample[0].toDouble(),
                "y" to sample[1].toDouble(),
                "z" to sample[2].toDouble(),
                "unit" to "m/s^2",
                "detail" to null,
            )
        )
    }

    /**
     * 注销加速度计监听并清空缓存的采样。
     */
    fun stop() {
        // With no manager, as when read never registered, this is a no-op apart from resetting the
        // fields.
        manager?.unregisterListener(this)
        manager = null
        registered = false
        sample = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.values.size < 3) return
        // A fresh array is stored each time, so the cached sample never shares the event's array,
        // and a reader holding an earlier array never sees it change.
        sample = floatArrayOf(event.values[0], event.values[1], event.values[2])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit

    /**
     * Builds the unavailable case; the axes are 0.0, so callers always get numeric x, y and z.
     */
    private fun map(available: Boolean, detail: String): Map<String, Any?> = mapOf(
        "available" to available,
        "x" to 0.0,
        "y" to 0.0,
        "z" to 0.0,
        "unit" to "m/s^2",
        "detail" to detail,
    )
}
