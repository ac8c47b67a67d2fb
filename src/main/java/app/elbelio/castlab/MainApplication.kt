package app.elbelio.castlab

import android.app.Application
import app.elbelio.castlab.castapi.CastApiModule
import app.elbelio.castlab.mediaforeground.MediaForegroundModule
import app.elbelio.castlab.screenshare.ScreenShareModule
import app.elbelio.castlab.shareintent.ShareIntentModule
import app.elbelio.castlab.transcode.TranscodeModule
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.talveno.reactnativestaticserver.ReactNativeStaticServerPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> =
        listOf(MainReactPackage(), ReactNativeStaticServerPackage())

    override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

    override fun getUseDeveloperSupport(): Boolean = false

    override val isNewArchEnabled: Boolean = true
    override val isHermesEnabled: Boolean = true
  }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    AppContext.current = AppContext(BridgeReactContext(this), EXPO_MODULES)
  }

  companion object {
    /** The app's own Expo modules. */
    val EXPO_MODULES: List<Class<out Module>> = listOf(
        ShareIntentModule::class.java,
        MediaForegroundModule::class.java,
        TranscodeModule::class.java,
        ScreenShareModule::class.java,
        CastApiModule::class.java,
    )
  }
}
