/*
 * Registers one native module, AlertKeepAliveModule, with React Native and no view managers; the
 * tests get the module as element zero of createNativeModules.
 */
package rf.zapisatsya.aika

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AlertKeepAlivePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) =
    listOf<NativeModule>(AlertKeepAliveModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext) = emptyList<ViewManager<*, *>>()
}
