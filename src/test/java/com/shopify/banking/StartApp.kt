package com.shopify.banking

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.shopify.banking.foundation.nativescreen.NativeScreenRegistry
import com.shopify.banking.screens.generated.generatedNativeScreenManifests
import com.shopify.testing.JsSideContext
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README), not part of the test run: starts MainApplication and MainActivity under
 * Robolectric, prints what the app's packages create and the registered native screens, and saves a
 * screenshot of the activity's window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val context = app.reactHost.currentReactContext as? ReactApplicationContext ?: JsSideContext(app)
        println("Started ${app.javaClass.name} and ${activity.javaClass.name}")
        for (reactPackage in app.buildPackageList()) {
            println("Package ${reactPackage.javaClass.name}")
            // React Native's main package creates its modules and view managers on request, by name: none here.
            if (reactPackage is BaseReactPackage) continue
            reactPackage.createNativeModules(context).forEach { println("  native module ${it.name}") }
            reactPackage.createViewManagers(context).forEach { println("  view manager ${it.name}") }
        }
        generatedNativeScreenManifests.map { it.screenId }.filter { NativeScreenRegistry.composableFor(it) != null }
            .forEach { println("Native screen $it") }

        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val file = File("target/start/MainActivity.png").absoluteFile
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot of the activity's window: $file")
    }
}
