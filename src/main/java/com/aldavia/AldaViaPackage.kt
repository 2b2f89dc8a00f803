/*
 * Registers this library's native parts with React Native: a module for transporting views, a
 * module for previewing files, and the view manager that creates the transportable views the first
 * module acts on.
 */
package com.aldavia

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AldaViaPackage : ReactPackage {
    /**
     * Adds no lookup of its own; the default from ReactPackage is used.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return super.getModule(name, reactContext)
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Register modules here by returning them in the list below.
        val transportableModule: NativeModule = AldaViaTransportableNativeModule(reactContext)

        val filePreviewModule: NativeModule = AldaViaFilePreview(reactContext)

        return listOf(transportableModule, filePreviewModule)
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        return mutableListOf(
            AldaViaTransportableViewManager()
        )
    }
}
