/*
 * Exposes three promise-based methods to JavaScript that find AldaViaTransportableView instances
 * by React tag and act on them: take a snapshot, remove a snapshot, or move one view's content
 * into another. Each call first gets a UI manager, preferring the Fabric one and falling back to
 * the legacy UIManagerModule. With the legacy module the work runs in a UI block that receives the
 * native view registry. Otherwise it is posted to the UI thread and the view is found by
 * reflection. Failures are logged and turned into rejections with codes such as
 * get_transportableview_failed or operation_failed.
 */
package com.aldavia

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.uimanager.common.UIManagerType

@Suppress("kotlin:S6532")
class AldaViaTransportableNativeModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    
    /**
     * The name JavaScript uses to find this module among the native modules.
     */
    override fun getName(): String = "AldaViaTransportableNativeModule"

    /**
     * Gets the UIManager instance, preferring the Fabric UIManager
     */
    private fun getUIManager(): Any? {
        // Try Fabric API first
        val fabricUIManager = UIManagerHelper.getUIManager(
            reactApplicationContext, 
            UIManagerType.FABRIC
        )
        
        // A null result means no Fabric UI manager exists in this context, so the legacy module is
        // tried.
        if (fabricUIManager != null) {
            return fabricUIManager
        }
        
        // Fallback to legacy API
        @Suppress("DEPRECATION")
        return reactApplicationContext.getNativeModule(UIManagerModule::class.java)
    }

    /**
     * Resolves a view from UIManager using reflection-compatible approach
     */
    private fun resolveView(uiManager: Any, reactTag: Int): AldaViaTransportableView? {
        // Returns null both when the lookup throws and when the view found is of another type, so
        // callers cannot tell these cases apart; the exception is only logged.
        return try {
            // Try standard method signature
            when (uiManager) {
                is UIManagerModule -> {
                    uiManager.resolveView(reactTag) as? AldaViaTransportableView
                }
                else -> {
                    // For Fabric UIManager, use reflection to call resolveView
                    val method = uiManager.javaClass.getMethod("resolveView", Int::class.javaPrimitiveType)
                    // getMethod finds only a public resolveView that takes a primitive int; if
                    // there is none, the NoSuchMethodException is caught below and null is
                    // returned.
                    method.invoke(uiManager, reactTag) as? AldaViaTransportableView
                }
            }
        } catch (e: Exception) {
            Log.e("AldaViaTransportableNativeModule", "Failed to resolve view with tag $reactTag", e)
            null
        }
    }

    /**
     * Executes an operation on the resolved view, handling both Legacy and Fabric APIs
     */
    private inline fun executeUIOperation(
        reactTag: Int,
        promise: Promise,
        resolveAfterOperation: Boolean = true,
        crossinline operation: (AldaViaTransportableView) -> Unit
    ) {
        // Every branch below resolves or rejects the promise, unless the operation settles it
        // itself (resolveAfterOperation false). The operation always runs on the UI thread.
        val uiManager = getUIManager()
        
        // getUIManager returns null only when neither the Fabric manager nor the legacy manager is
        // found.
        if (uiManager == null) {
            promise.reject("ui_manager_not_found", "Couldn't access UIManager, is React Native initialized?")
            return
        }

        // Legacy API: resolve the view inside a UI block
        if (uiManager is UIManagerModule) {
            // The block runs later on the UI thread, so this function returns before the promise
            // is settled.
            uiManager.addUIBlock { nativeViewMgr ->
                try {
                    val view = nativeViewMgr.resolveView(reactTag) as? AldaViaTransportableView
                    if (view == null) {
                        promise.reject("get_transportableview_failed", "View with tag $reactTag is not a TransportableView")
                        return@addUIBlock
                    }
                    operation(view)
                    // With resolveAfterOperation false, the operation itself must settle the
                    // promise, as takeSnapshot does.
                    if (resolveAfterOperation) promise.resolve(null)
                } catch (e: IllegalViewOperationException) {
                    Log.e("AldaViaTransportableNativeModule", "TransportableView for reactTag $reactTag was not found", e)
                    promise.reject("get_transportableview_failed", "Couldn't find TransportableView with tag $reactTag")
                } catch (e: Exception) {
                    Log.e("AldaViaTransportableNativeModule", "Operation failed for reactTag $reactTag", e)
                    promise.reject("operation_failed", e.message)
                }
            }
        } else {
            // For Fabric UIManager, execute on UI thread and resolve view
            UiThreadUtil.runOnUiThread {
                try {
                    // resolveView catches its own errors and returns null, so a missing view
                    // reaches the else branch rather than the catch.
                    val view = resolveView(uiManager, reactTag)
                    if (view != null) {
                        operation(view)
                        if (resolveAfterOperation) promise.resolve(null)
                    } else {
                        promise.reject("get_transportableview_failed", "Couldn't find TransportableView with tag $reactTag")
                    }
                } catch (e: Exception) {
                    Log.e("AldaViaTransportableNativeModule", "Error executing operation on view with tag $reactTag", e)
                    promise.reject("operation_failed", e.message)
                }
            }
        }
    }

    /**
     * If the view throws before it settles the promise, the catch in executeUIOperation rejects it
     * with operation_failed.
     */
    @ReactMethod
    fun takeSnapshot(reactTag: Int, promise: Promise) {
        // The view resolves the promise once the snapshot is shown.
        executeUIOperation(reactTag, promise, resolveAfterOperation = false) { view ->
            view.takeSnapshot(promise)
        }
    }

    @ReactMethod
    fun removeSnapshot(reactTag: Int, promise: Promise) {
        // removeSnapshot runs synchronously, so the promise resolves right after it returns, even
        // when no snapshot was shown.
        executeUIOperation(reactTag, promise) { view ->
            view.removeSnapshot()
        }
    }

    @ReactMethod
    fun transport(reactTag: Int, toViewReactTag: Int, promise: Promise) {
        // Both tags are resolved in the same UI block or UI-thread task, and then the first view's
        // content moves into the second. Failures during the move reject with transport_failed
        // instead of operation_failed.
        val uiManager = getUIManager()
        
        if (uiManager == null) {
            promise.reject("ui_manager_not_found", "Couldn't access UIManager, is React Native initialized?")
            return
        }

        if (uiManager is UIManagerModule) {
            uiManager.addUIBlock { nativeViewMgr ->
                try {
                    val fromView = nativeViewMgr.resolveView(reactTag) as? AldaViaTransportableView
                    val toView = nativeViewMgr.resolveView(toViewReactTag) as? AldaViaTransportableView
                    
                    // A tag that belongs to another view type gives null here and is rejected, the
                    // same as a missing tag on the Fabric path.
                    if (fromView != null && toView != null) {
                        // transportTo throws IllegalStateException when the source holds no
                        // content child, and the generic catch turns that into transport_failed.
                        fromView.transportTo(toView)
                        promise.resolve(null)
                    } else {
                        promise.reject("get_transportableview_failed", "One or both views are not TransportableViews")
                    }
                } catch (e: IllegalViewOperationException) {
                    Log.e("AldaViaTransportableNativeModule", "TransportableView not found", e)
                    promise.reject("get_transportableview_failed", "Couldn't find one or both TransportableViews")
                } catch (e: Exception) {
                    Log.e("AldaViaTransportableNativeModule", "Transport operation failed", e)
                    promise.reject("transport_failed", e.message)
                }
            }
        } else {
            UiThreadUtil.runOnUiThread {
                try {
                    val fromView = resolveView(uiManager, reactTag)
                    val toView = resolveView(uiManager, toViewReactTag)
                    
                    if (fromView != null && toView != null) {
                        fromView.transportTo(toView)
                        promise.resolve(null)
                    } else {
                        promise.reject("get_transportableview_failed", "Couldn't find one or both TransportableViews")
                    }
                } catch (e: Exception) {
                    Log.e("AldaViaTransportableNativeModule", "Transport operation failed", e)
                    promise.reject("transport_failed", e.message)
                }
            }
        }
    }
}
