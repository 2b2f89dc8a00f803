/*
 * Records the most recently resumed activity and forwards it to a callback; every other lifecycle
 * callback is delegated to AbstractActivityLifecycleCallback.
 */
package com.shopify.reactnativeshopifywebview.utils

import android.app.Activity
import android.app.Application
import com.facebook.react.ReactApplication

class ActivityResumedLifecycleCallback(
    application: ReactApplication,
    private val onActivityResumedCallback: (Activity) -> Unit,
) : Application.ActivityLifecycleCallbacks by AbstractActivityLifecycleCallback() {

    /**
     * Starts as the React host's current activity, which may be null until the first resume.
     */
    var currentActivity: Activity? = application.reactHost?.currentReactContext?.currentActivity

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
        onActivityResumedCallback(activity)
    }
}
