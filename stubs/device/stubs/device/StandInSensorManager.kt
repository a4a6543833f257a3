/*
 * Stand-in for the phone's accelerometer (a device, not to be had here): Robolectric's
 * SensorManager with an accelerometer, which the host's "gravity" word feeds.
 */
package stubs.device

import android.hardware.Sensor
import android.hardware.SensorManager
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSensorManager

@Implements(SensorManager::class)
class StandInSensorManager : ShadowSensorManager() {
  @Implementation
  override fun getDefaultSensor(type: Int): Sensor? =
    super.getDefaultSensor(type)
      ?: if (type == Sensor.TYPE_ACCELEROMETER) ShadowSensor.newInstance(type).also { addSensor(it) } else null
}
