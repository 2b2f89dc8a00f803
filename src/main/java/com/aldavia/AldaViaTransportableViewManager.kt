/*
 * Registers AldaViaTransportableView with React Native under that name and builds each instance
 * from the themed React context the view requires.
 */
package com.aldavia

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager

class AldaViaTransportableViewManager : ViewGroupManager<AldaViaTransportableView>() {

    override fun getName(): String {
        return "AldaViaTransportableView"
    }

    override fun createViewInstance(context: ThemedReactContext): AldaViaTransportableView {
        return AldaViaTransportableView(context)
    }
}
