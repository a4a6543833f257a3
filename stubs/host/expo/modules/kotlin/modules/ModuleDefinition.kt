/*
 * Stand-in for Expo's module definition DSL. It keeps what a module declares (its name, its async
 * functions by name with their parameter types, its view class with the view's callbacks, and
 * OnDestroy) so that the host can call them as JavaScript does.
 */
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import kotlin.reflect.KClass

@Suppress("FunctionName")
fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, AsyncFunctionComponent>,
  val view: ViewDefinition<*>?,
  val onDestroy: (() -> Unit)?,
)

/**
 * One async function. A last parameter of type Promise is the caller's promise, which the body
 * settles; otherwise what the body returns resolves it. Arguments are checked against the
 * declared types first, and a failed check or a thrown exception rejects the promise.
 */
class AsyncFunctionComponent(
  val name: String,
  val parameterTypes: List<Class<*>>,
  private val body: (List<Any?>) -> Any?,
) {
  fun call(args: List<Any?>, promise: Promise) {
    val takesPromise = parameterTypes.lastOrNull() == Promise::class.java
    val declared = if (takesPromise) parameterTypes.dropLast(1) else parameterTypes
    if (args.size != declared.size) {
      promise.reject("ERR_ARGUMENTS", "$name takes ${declared.size} arguments, got ${args.size}", null)
      return
    }
    declared.zip(args).forEachIndexed { index, (type, arg) ->
      if (arg == null || !type.isInstance(arg)) {
        promise.reject("ERR_ARGUMENT_CAST", "$name: argument $index is not a ${type.simpleName}", null)
        return
      }
    }
    try {
      val result = body(if (takesPromise) args + promise else args)
      if (!takesPromise) promise.resolve(result)
    } catch (error: Exception) {
      promise.reject("ERR_UNEXPECTED", error.message, error)
    }
  }
}

class ViewDefinition<T : View>(
  val viewClass: KClass<T>,
  val name: String?,
  private val onViewDestroys: ((T) -> Unit)?,
) {
  /** Makes the view as React Native does, with its context and the module's AppContext. */
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  fun onViewDestroyed(view: View) {
    onViewDestroys?.invoke(viewClass.java.cast(view))
  }
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  private var name: String? = null
  @PublishedApi internal val functions = LinkedHashMap<String, AsyncFunctionComponent>()
  private var view: ViewDefinition<*>? = null
  private var onDestroy: (() -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    functions[name] = AsyncFunctionComponent(name, emptyList()) { body() }
  }

  inline fun <reified P0 : Any, R> AsyncFunction(name: String, noinline body: (P0) -> R) {
    functions[name] = AsyncFunctionComponent(name, listOf(P0::class.javaObjectType)) { body(it[0] as P0) }
  }

  inline fun <reified P0 : Any, reified P1 : Any, R> AsyncFunction(name: String, noinline body: (P0, P1) -> R) {
    functions[name] = AsyncFunctionComponent(name, listOf(P0::class.javaObjectType, P1::class.javaObjectType)) {
      body(it[0] as P0, it[1] as P1)
    }
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun build() = ModuleDefinitionData(name ?: "", functions, view, onDestroy)
}

@Suppress("FunctionName")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private var name: String? = null
  private var onViewDestroys: ((T) -> Unit)? = null

  fun Name(name: String) {
    this.name = name
  }

  fun OnViewDestroys(body: (T) -> Unit) {
    onViewDestroys = body
  }

  fun build() = ViewDefinition(viewClass, name, onViewDestroys)
}
