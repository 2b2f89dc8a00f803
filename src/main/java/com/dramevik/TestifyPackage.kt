/*
 * Registers this library's native modules with React Native and provides no view managers. The
 * returned list decides which modules JavaScript can reach through this package.
 */
package com.dramevik

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.dramevik.instrumentation.OnDeviceTestifyNativeModule

class TestifyPackage : ReactPackage {
    /**
     * Delegates to the interface default; modules come from createNativeModules.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return super.getModule(name, reactContext)
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            TestifyNativeModule(reactContext),
            // on-device testify runner
            OnDeviceTestifyNativeModule(reactContext)
        )
    }

    /**
     * No native UI components are registered.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return emptyList()
    }
}
