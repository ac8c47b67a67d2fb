/*
 * Checks, under Robolectric, how far the app's start-up gets without React Native's native
 * libraries. The application's React host must yield exactly two packages in a fixed order, and
 * the Expo context must hold exactly five named modules. A directly built MainActivity must hand
 * out an Expo delegate wrapper around a default React delegate, with component "main" and the new
 * architecture on.
 */
package app.elbelio.castlab

import com.facebook.react.ReactActivity
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.shell.MainReactPackage
import com.talveno.reactnativestaticserver.ReactNativeStaticServerPackage
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start as far as a JVM takes it: React Native's native libraries don't load here. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationRegistersPackagesAndModulesAndActivityWrapsItsDelegate() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        // getPackages is not public on ReactNativeHost, so it is made accessible and invoked on
        // the app's host.
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
        // Lists are compared, so both the classes and their order must match.
        assertEquals(listOf(MainReactPackage::class.java, ReactNativeStaticServerPackage::class.java), packages.map { it.javaClass })
        // A set is compared, so module order does not matter, but any extra or missing module
        // fails.
        assertEquals(
            setOf("ExpoShareIntent", "ExpoMediaForeground", "ExpoTranscode", "ExpoScreenShare", "ExpoCastApi"),
            AppContext.current!!.moduleNames,
        )

        // getReactActivityDelegate is looked up on ReactActivity and made accessible, then called
        // on an activity built without a lifecycle.
        val getDelegate = ReactActivity::class.java.getDeclaredMethod("getReactActivityDelegate").apply { isAccessible = true }
        val delegate = getDelegate.invoke(MainActivity()) as ReactActivityDelegateWrapper
        assertEquals("main", delegate.mainComponentName)
        assertTrue(delegate.isNewArchitectureEnabled)
        assertTrue(delegate.delegate is DefaultReactActivityDelegate)
    }
}
