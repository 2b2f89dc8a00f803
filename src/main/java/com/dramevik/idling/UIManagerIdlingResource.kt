package com.dramevik.idling

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.systeminfo.ReactNativeVersion
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Idle when the UIManager's mount item dispatcher has no pending mount items or view commands.
 */
class UIManagerIdlingResource(private val reactContext: ReactContext) : IdlingResource {
  /**
   * Without a Fabric UIManager there is nothing pending to mount, so it reports idle.
   */
  override val isIdle: Boolean
    get() {
      // Only the minor number is compared. Minor 81 and above pick the field names without the m
      // prefix.
      val reactNativeVersionMinor = ReactNativeVersion.VERSION["minor"] as Int
      val newVersion = reactNativeVersionMinor >= 81

      // Fields referenced depend on the React Native version in use.
      val mountItemsFieldName = if (newVersion) "mountItems" else "mMountItems"
      val viewCommandMountItemsFieldName =
        if (newVersion) {
          "viewCommandMountItems"
        } else {
          "mViewCommandMountItems"
        }

      // Ensure the UIManager has no pending mounting operations.
      val uiManager = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
        ?: return true
      val uiManagerMountDispatcher = uiManager.getFieldValue("mMountItemDispatcher")
      // Private field in the dispatcher
      val mountItems =
        uiManagerMountDispatcher.getFieldValue(mountItemsFieldName) as ConcurrentLinkedQueue<*>
      // Private field in the dispatcher
      val viewCommandMountItems =
        uiManagerMountDispatcher.getFieldValue(viewCommandMountItemsFieldName) as ConcurrentLinkedQueue<*>
      // Idle requires both the mount item queue and the view command queue to be empty.
      return mountItems.isEmpty() && viewCommandMountItems.isEmpty()
    }
}
