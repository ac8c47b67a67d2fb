/*
 * Registers the ReactNativeStaticServer native module with React Native. getModule builds it only
 * for that exact name and returns null otherwise, and the info provider advertises it under the
 * same name.
 */
package com.talveno.reactnativestaticserver

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class ReactNativeStaticServerPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == "ReactNativeStaticServer") {
      ReactNativeStaticServerModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider =
    ReactModuleInfoProvider {
      // The final true marks the module as a TurboModule, while the three false values turn off
      // overriding, eager initialisation and C++ module handling.
      mapOf(
        "ReactNativeStaticServer" to
          ReactModuleInfo(
            "ReactNativeStaticServer",
            "ReactNativeStaticServer",
            false,
            false,
            false,
            true
          )
      )
    }
}
