package com.dramevik

import android.util.Log

/**
 * Testify's messages go to the device log under the tag "Testify".
 */
object TestifyLogger {
  fun log(message: String) {
    Log.i("Testify", message)
  }
}
