package com.shopify.testing

import android.content.Context
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactPackage
import com.facebook.react.uimanager.ViewManager
import com.shopify.banking.MainApplication
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import android.view.View
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherProvider
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.lang.reflect.Proxy

/** An event that reached the JavaScript side for the view with [viewTag]. */
data class ViewEvent(val viewTag: Int, val name: String, val data: ReadableMap?)

/**
 * Plays the JavaScript side of React Native in tests: the React context that the app's modules and
 * view managers are given, recording the device events and view events that reach JavaScript.
 * Views that the tests mount are registered in [views] so that the UI manager resolves their tags.
 */
class JsSideContext(base: Context) : ReactApplicationContext(base), EventDispatcherProvider {
  val deviceEvents = mutableListOf<Pair<String, Any?>>()
  val viewEvents = mutableListOf<ViewEvent>()
  val views = mutableMapOf<Int, View>()
  val modules = mutableListOf<NativeModule>()

  private val eventEmitter = proxy(RCTEventEmitter::class.java) { method, args ->
    if (method == "receiveEvent") {
      viewEvents += ViewEvent(args[0] as Int, args[1] as String, args[2] as ReadableMap?)
    }
    null
  }

  @get:JvmName("eventDispatcherProxy")
  val eventDispatcher: EventDispatcher = proxy(EventDispatcher::class.java) { method, args ->
    if (method == "dispatchEvent") {
      @Suppress("DEPRECATION")
      (args[0] as Event<*>).dispatch(eventEmitter)
    }
    null
  }

  /** Bridgeless React Native asks the application context itself for the event dispatcher. */
  override fun getEventDispatcher(): EventDispatcher = eventDispatcher

  private val uiManager: UIManager = proxy(UIManager::class.java) { method, args ->
    when (method) {
      "getEventDispatcher" -> eventDispatcher
      "resolveView" -> views[args[0] as Int]
      "receiveEvent" -> {
        val withSurface = args.size == 4
        viewEvents += ViewEvent(
          args[if (withSurface) 1 else 0] as Int,
          args[if (withSurface) 2 else 1] as String,
          args[if (withSurface) 3 else 2] as WritableMap?,
        )
        null
      }
      else -> null
    }
  }

  fun deviceEventsNamed(name: String): List<Any?> = deviceEvents.filter { it.first == name }.map { it.second }

  fun viewEventsNamed(name: String): List<ViewEvent> = viewEvents.filter { it.name == name }

  @Suppress("UNCHECKED_CAST")
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    proxy(jsInterface) { method, args ->
      when (method) {
        "emit" -> deviceEvents += (args[0] as String) to args.getOrNull(1)
        "receiveEvent" -> viewEvents += ViewEvent(args[0] as Int, args[1] as String, args[2] as ReadableMap?)
      }
      null
    }

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
    modules.any { nativeModuleInterface.isInstance(it) }

  override fun getNativeModules(): Collection<NativeModule> = modules

  /** As bridgeless React Native: a lazy package's module is created on first request, by its @ReactModule name. */
  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
    (modules.firstOrNull { nativeModuleInterface.isInstance(it) }
      ?: nativeModuleInterface.getAnnotation(ReactModule::class.java)?.let { module ->
        appPackages().filterIsInstance<BaseReactPackage>().firstNotNullOfOrNull { it.getModule(module.name, this) }
      }?.also { modules += it })
      ?.let { nativeModuleInterface.cast(it) }

  override fun getNativeModule(moduleName: String): NativeModule? = modules.firstOrNull { it.name == moduleName }

  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("bridgeless")

  override fun hasActiveCatalystInstance(): Boolean = false

  override fun hasActiveReactInstance(): Boolean = true

  override fun hasCatalystInstance(): Boolean = false

  override fun hasReactInstance(): Boolean = true

  override fun destroy() {}

  override fun handleException(e: Exception) = throw e

  override fun isBridgeless(): Boolean = true

  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null

  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null

  /** React Native's own Fabric UI manager, for a test that needs one; the stand-in above otherwise. */
  var reactFabricUIManager: UIManager? = null

  override fun getFabricUIManager(): UIManager = reactFabricUIManager ?: uiManager

  override fun getSourceURL(): String? = null

  override fun registerSegment(segmentId: Int, path: String, callback: Callback) {}
}

/** Runs the main looper until [condition] holds, for work that other threads hand back to it (at most 10 s). */
fun awaitMainLooper(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  while (!condition() && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(5)
  }
  assertTrue(condition())
}

/** A promise as the JavaScript side sees it settle. */
class PromiseResult {
  /** Set last, and volatile, so that a test thread that sees it settled also sees its values. */
  @Volatile var settled = false
  var resolved: Any? = null
  var rejectCode: String? = null
  var rejectMessage: String? = null

  val promise = PromiseImpl(
    { args -> resolved = args.getOrNull(0); settled = true },
    { args ->
      val error = args[0] as ReadableMap
      rejectCode = error.getString("code")
      rejectMessage = error.getString("message")
      settled = true
    },
  )

  val isRejected get() = settled && rejectCode != null
}

@Suppress("UNCHECKED_CAST")
private fun <T> proxy(type: Class<T>, handler: (String, Array<Any?>) -> Any?): T =
  Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
    when (method.name) {
      "toString" -> "JsSide(${type.simpleName})"
      "hashCode" -> System.identityHashCode(self)
      "equals" -> self === args?.get(0)
      else -> handler(method.name, args ?: emptyArray()) ?: defaultOf(method.returnType)
    }
  } as T

private fun defaultOf(type: Class<*>): Any? = when (type) {
  java.lang.Boolean.TYPE -> false
  Integer.TYPE -> 0
  java.lang.Long.TYPE -> 0L
  java.lang.Float.TYPE -> 0f
  java.lang.Double.TYPE -> 0.0
  else -> null
}

/** The app's packages, as MainApplication hands them to React Native. */
fun appPackages(): List<ReactPackage> =
  (RuntimeEnvironment.getApplication() as MainApplication).buildPackageList()

/**
 * The native modules that React Native creates up front: those of the app's packages that create theirs all at
 * once. React Native's main package creates each of its own on request, by name ([appModule]).
 */
fun JsSideContext.appNativeModules(): List<NativeModule> =
  appPackages().filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(this) }

/** The native module that React Native finds under [name] in the app's packages. */
@Suppress("UNCHECKED_CAST")
fun <T : NativeModule> JsSideContext.appModule(name: String): T = appPackages().firstNotNullOf { reactPackage ->
  if (reactPackage is BaseReactPackage) reactPackage.getModule(name, this)
  else reactPackage.createNativeModules(this).firstOrNull { it.name == name }
} as T

/** The view manager that React Native finds under [name] in the app's packages. */
@Suppress("UNCHECKED_CAST")
fun <T : ViewManager<*, *>> JsSideContext.appViewManager(name: String): T =
  appPackages().flatMap { it.createViewManagers(this) }.first { it.name == name } as T
