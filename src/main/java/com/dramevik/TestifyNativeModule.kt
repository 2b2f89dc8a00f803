/*
 * Exposes test-support methods to JavaScript: the native version code, logging, waiting for idle,
 * screenshots of a view and a check for a launch flag. Waiting for idle goes through an idling
 * registry built from five idling resources over the same React context. Capturing looks up a view
 * by tag through the Fabric UI manager on the UI thread and resolves a promise with a base64
 * image. Each asynchronous method ends its promise with either resolve or reject.
 */
package com.dramevik

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.dramevik.idling.AnimatedIdlingResource
import com.dramevik.idling.IdlingRegistry
import com.dramevik.idling.JSThreadIdlingResource
import com.dramevik.idling.NativeModuleThreadIdlingResource
import com.dramevik.idling.ReanimatedIdlingResource
import com.dramevik.idling.UIManagerIdlingResource
import android.view.ViewGroup

@ReactModule(name = "TestifyNativeModule")
class TestifyNativeModule(reactApplicationContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactApplicationContext) {
    /**
     * Built on the first waitForIdle call, so the idling resources are created only after the
     * React context exists and only if idle waiting is used.
     */
    private val idlingRegistry by lazy {
        IdlingRegistry(
            listOf(
                UIManagerIdlingResource(reactApplicationContext),
                JSThreadIdlingResource(reactApplicationContext),
                NativeModuleThreadIdlingResource(reactApplicationContext),
                AnimatedIdlingResource(reactApplicationContext),
                ReanimatedIdlingResource(reactApplicationContext)
            )
        )
    }

    /**
     * Resolved on first use; checkNotNull throws IllegalStateException if no Fabric UI manager is
     * available, which capture's catch turns into a rejection.
     */
    private val uiManager by lazy {
        checkNotNull(
            UIManagerHelper.getUIManager(
                reactApplicationContext, UIManagerType.FABRIC
            )
        )
    }

    override fun getName(): String {
        return "TestifyNativeModule"
    }

    @ReactMethod
    fun getNativeVersion(promise: Promise) {
        promise.resolve(getNativeVersionCode())
    }

    @ReactMethod
    fun log(message: String) {
        TestifyLogger.log(message)
    }

    @ReactMethod
    fun waitForIdle(promise: Promise) {
        // The first callback resolves the promise with null once idle; the second wraps the value
        // it receives in an Exception and rejects.
        idlingRegistry.waitForIdle(
            {
                promise.resolve(null)
            }, {
                promise.reject(Exception(it))
            })
    }

    @ReactMethod
    fun capture(viewTag: Int, promise: Promise) {
        // With no current activity the whole block is skipped and the elvis branch rejects
        // immediately.
        reactApplicationContext.currentActivity?.apply {
            // View lookup and drawing run on the UI thread, so the promise is settled from there
            // rather than from the calling thread.
            runOnUiThread {
                try {
                    uiManager.resolveView(viewTag)?.apply view@{
                        // A root that is not a ViewGroup throws ClassCastException here, which the
                        // catch below turns into a rejection.
                        this as ViewGroup
                        // The first child's size and position define the region handed to
                        // toBase64Image, so a root with no children fails when its fields are
                        // read.
                        val contentView = this.getChildAt(0)
                        // we need to disable scrollbars to avoid them being rendered in the bitmap
                        disableScrollbars()
                        // The promise is resolved from inside this callback, not right after it is
                        // registered.
                        clearTreeFocus {
                            promise.resolve(
                                this.toBase64Image(
                                    width = contentView.width,
                                    height = contentView.height,
                                    x = contentView.x.toInt(),
                                    y = contentView.y.toInt()
                                )
                            )
                        }
                    } ?: throw Exception("Cannot resolve view for tag: $viewTag")
                } catch (exception: Exception) {
                    promise.reject(exception)
                }
            }
        } ?: promise.reject(Exception("No current activity to capture"))
    }

    /**
     * Runs synchronously on the JavaScript thread and returns the value directly instead of
     * through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun isTestifyRunning(): Boolean {
        // Yields false when there is no activity, no intent or no testifyRunning extra.
        return reactApplicationContext.currentActivity?.intent?.getBooleanExtra(
            "testifyRunning", false
        ) ?: false
    }
}
