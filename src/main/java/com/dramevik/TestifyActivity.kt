/*
 * Hosts the React Native root component ReactNativeTestifyRunner in a default delegate whose
 * Fabric setting follows the entry point flag, and passes it one launch option read from the
 * starting intent.
 */
package com.dramevik

import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

class TestifyActivity: ReactActivity() {
  override fun getMainComponentName(): String = "ReactNativeTestifyRunner"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object: DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled) {
        override fun getLaunchOptions(): Bundle =
            Bundle().also {
              // An intent without the useTestifyServer extra yields true, so the component is told
              // to use the server unless the launcher sets it to false.
              it.putBoolean(
                  "useTestifyServer", intent.getBooleanExtra(
                      "useTestifyServer", true
                  )
              )
            }
      }
}
