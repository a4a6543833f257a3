/*
 * The host example's host: it plays Android starting the app and JavaScript calling the
 * LightShadowCamera module. It starts MainActivity under Robolectric with MainApplication from the
 * manifest, takes the modules from MainApplication.reactHost, gives them their AppContext and
 * calls their functions by name with a promise, as the JavaScript bridge does. Its words for the
 * screen and the devices (view, unview, grant, gravity, back, destroy) act through the stand-ins
 * of stubs/.
 */
package example

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.norrerio.app.MainActivity
import com.norrerio.app.MainApplication
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.lightshadowcamera.CameraSessionHolder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper

class Host private constructor(val controller: ActivityController<MainActivity>) {
  val application = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = controller.get()
  val modules: List<Module> = application.reactHost.modules
  val definitions: Map<String, ModuleDefinitionData> = modules.map { it.definition() }.associateBy { it.name }
  private val viewDefinition = definitions.values.firstNotNullOf { it.view }
  private val appContext = AppContext(application, activity)
  private val mounted = mutableListOf<View>()

  init {
    modules.forEach { it.appContext = appContext }
  }

  fun startLine() = "start: application=${application.javaClass.name} activity=${activity.javaClass.name} " +
    "component=${activity.reactActivityDelegate.mainComponentName} modules=${definitions.keys.joinToString(",")}"

  /** What a promise came to: a resolved value, or a rejection's code and message. */
  class Outcome(val settled: Boolean, val value: Any?, val code: String?, val message: String?) {
    override fun toString() = if (code != null) "!! $code $message" else "-> ${json(value)}"
  }

  /** Calls a module function by name and waits, at most 15 s of the app's clock, for its promise. */
  fun call(name: String, vararg args: Any?): Outcome {
    val outcome = send(name, *args)
    waitFor(15_000) { outcome().settled }
    return outcome()
  }

  /** Calls a module function by name without waiting; the result reads what its promise came to. */
  fun send(name: String, vararg args: Any?): () -> Outcome {
    val function = definitions.values.firstNotNullOfOrNull { it.functions[name] }
      ?: return { Outcome(true, null, "NO_FUNCTION", "no module function $name") }
    var outcome = Outcome(false, null, null, null)
    function.call(args.toList(), object : Promise {
      override fun resolve(value: Any?) { if (!outcome.settled) outcome = Outcome(true, value, null, null) }
      override fun reject(code: String, message: String?, cause: Throwable?) {
        if (!outcome.settled) outcome = Outcome(true, null, code, message)
      }
    })
    return { outcome }
  }

  /**
   * Runs the app's loopers until done() or until the clock has moved by limitMillis. The clock
   * moves only while every looper is idle, so delayed posts (retries, timeouts) come due in order
   * with the work in flight.
   */
  fun waitFor(limitMillis: Long, done: () -> Boolean) {
    val main = shadowOf(Looper.getMainLooper())
    var waited = 0L
    while (!done() && waited < limitMillis) {
      main.idle()
      if (ShadowLooper.getAllLoopers().all { shadowOf(it).isIdle }) {
        main.idleFor(Duration.ofMillis(10))
        waited += 10
      } else {
        Thread.sleep(1)
      }
    }
    // what the call set going (frames, callbacks) runs before the next call, without the clock moving
    val until = System.currentTimeMillis() + 5_000
    do main.idle() while (!ShadowLooper.getAllLoopers().all { shadowOf(it).isIdle } && System.currentTimeMillis() < until)
  }

  /** Mounts the module's view full screen, as React Native does, and lets the screen lay it out. */
  fun mountView(): View {
    val view = viewDefinition.createView(activity, appContext)
    activity.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    mounted += view
    waitFor(100) { false }
    return view
  }

  /** Unmounts the last mounted view and runs the module's OnViewDestroys for it. */
  fun unmountView(): View? {
    val view = mounted.removeLastOrNull() ?: return null
    (view.parent as ViewGroup).removeView(view)
    viewDefinition.onViewDestroyed(view)
    waitFor(100) { false }
    return view
  }

  /** The accelerometer reports one reading to every registered listener; returns their count. */
  fun gravity(x: Float, y: Float, z: Float): Int {
    val manager = application.getSystemService(SensorManager::class.java)
    val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
    val shadow = shadowOf(manager)
    shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z)).build())
    waitFor(50) { false }
    return shadow.listeners.size
  }

  /** Runs one line of a calls file and gives what it printed. */
  fun run(line: String): String {
    val name = line.trim().substringBefore(' ')
    val args = parseArgs(line.trim().substringAfter(' ', ""))
    return name + " " + when (name) {
      "view" -> mountView().let { "-> mounted ${viewDefinition.name} ${it.width}x${it.height}" }
      "unview" -> unmountView()?.let {
        "-> unmounted, OnViewDestroys ran; views on screen: ${CameraSessionHolder.getViews().size}, session held: ${CameraSessionHolder.current() != null}"
      } ?: "-> nothing mounted"
      "grant" -> shadowOf(application).grantPermissions(Manifest.permission.CAMERA).let { "-> camera permission granted" }
      "gravity" -> gravity(num(args, 0), num(args, 1), num(args, 2)).let { "-> sent to $it listeners" }
      "back" -> {
        @Suppress("DEPRECATION") activity.onBackPressed()
        "-> finishing=${activity.isFinishing}"
      }
      "destroy" -> {
        controller.pause().stop().destroy()
        definitions.values.forEach { it.onDestroy?.invoke() }
        "-> activity destroyed, OnDestroy ran"
      }
      else -> call(name, *args.toTypedArray()).toString()
    }
  }

  private fun num(args: List<Any?>, index: Int) = (args.getOrNull(index) as? Number)?.toFloat() ?: 0f

  companion object {
    private var last: Host? = null

    /**
     * Starts the app as Android does: MainApplication from the manifest, MainActivity through its
     * lifecycle. The app's process-wide objects outlive a Robolectric test, so the app started
     * before is closed first, as a new process would start clean.
     */
    fun start(): Host {
      last?.let { previous ->
        previous.send("stopGravity")
        previous.definitions.values.forEach { it.onDestroy?.invoke() }
      }
      return Host(Robolectric.buildActivity(MainActivity::class.java).setup()).also { last = it }
    }

    /** JSON values as JavaScript's bridge hands them to native code. */
    fun parseArgs(text: String): List<Any?> {
      val tokener = JSONTokener(text)
      val args = mutableListOf<Any?>()
      while (tokener.nextClean() != 0.toChar()) {
        tokener.back()
        args += fromJson(tokener.nextValue())
      }
      return args
    }

    private fun fromJson(value: Any?): Any? = when (value) {
      is JSONObject -> value.keys().asSequence().associateWith { fromJson(value.get(it)) }
      is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
      is Number -> value.toDouble()
      JSONObject.NULL -> null
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null -> "null"
      is Map<*, *> -> value.entries.joinToString(",", "{", "}") { "${JSONObject.quote(it.key.toString())}:${json(it.value)}" }
      is List<*> -> value.joinToString(",", "[", "]") { json(it) }
      is String -> JSONObject.quote(value)
      is Double, is Float -> JSONObject.numberToString(value as Number)
      else -> value.toString()
    }
  }
}
