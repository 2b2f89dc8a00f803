/*
 * Checks the effects of MainApplication.onCreate, which Robolectric runs before the test. These
 * are the keychain downgrade flag left off, Bugsnag started with the build's version and release
 * stage, SoLoader initialised and two native screens registered. It then checks the order of the
 * React package list the application builds.
 */
package com.shopify.banking

import com.bugsnag.android.Bugsnag
import com.bugsnag.android.internal.ImmutableConfig
import com.facebook.soloader.SoLoader
import com.oblador.keychain.KeychainModule
import com.shopify.banking.foundation.nativescreen.NativeScreenRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun onCreateRunsToItsEndAndThePackageListHoldsTheAppsPackages() {
        // Robolectric starts the application named in the manifest, as Android does.
        val app = RuntimeEnvironment.getApplication() as MainApplication

        // The flag is a private static field, so it is opened by reflection and getBoolean(null)
        // reads it without an instance.
        val downgrade = KeychainModule::class.java.getDeclaredField("enableShopifyCacheAndCipherDowngrade")
        downgrade.isAccessible = true
        assertFalse(downgrade.getBoolean(null))
        assertTrue(Bugsnag.isStarted())
        // The client's private immutableConfig field is read by reflection to see the version and
        // release stage Bugsnag was started with.
        val config = Bugsnag.getClient().javaClass.getDeclaredField("immutableConfig")
            .apply { isAccessible = true }.get(Bugsnag.getClient()) as ImmutableConfig
        assertEquals("3.6.0-release.117257", config.appVersion)
        assertEquals("release", config.releaseStage)
        assertTrue(SoLoader.isInitialized())
        assertNotNull(NativeScreenRegistry.composableFor("CheckDepositCapture"))
        assertNotNull(NativeScreenRegistry.composableFor("EarningsRate"))

        val packages = app.buildPackageList().map { it.javaClass.simpleName }
        // The app's own package must be the last one in the list, while PolarisPackage only has to
        // appear somewhere in it.
        assertEquals("BalanceReactPackage", packages.last())
        assertTrue(packages.containsAll(listOf("PolarisPackage")))
    }
}
