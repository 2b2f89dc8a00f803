package com.dramevik.idling

import android.os.Handler
import android.os.Looper
import com.dramevik.TestifyLogger

/**
 * Polls every resource on the main looper until all of them stay idle for MIN_ITERATIONS_TO_SETTLE
 * consecutive checks.
 */
class IdlingRegistry(
  private val idlingResources: List<IdlingResource>,
) {
  companion object {
    // Number of iterations waited warranting a log about the state of the app.
    const val LOG_INTERVAL = 500

    // Number of iterations required to be fully settled.
    const val MIN_ITERATIONS_TO_SETTLE = 600

    // Number of iterations made before giving up on the app reaching an idle state.
    const val MAX_ITERATIONS = 1000000
  }

  private val idleCheckingLooper = Looper.getMainLooper()

  fun waitForIdle(
    onIdle: () -> Unit,
    onFailureToIdle: (String) -> Unit,
  ) {
    waitForIdleInternal(onIdle, onFailureToIdle, 0, 0)
  }

  private fun waitForIdleInternal(
    onIdle: () -> Unit,
    onFailureToIdle: (String) -> Unit,
    iterationsWaited: Int,
    iterationsIdle: Int,
  ) {
    // Keep track of all resources that are expected to be idle but aren't.
    val unidledResources = idlingResources.filterNot { it.isIdle }

    if (unidledResources.isEmpty()) {
      // One idle check is not enough: onIdle runs only after 600 idle checks in a row.
      if (iterationsIdle < MIN_ITERATIONS_TO_SETTLE) {
        // Each check is posted rather than called directly, so the main looper handles other
        // messages between checks and the stack does not grow.
        Handler(idleCheckingLooper).post {
          waitForIdleInternal(
            onIdle = onIdle,
            onFailureToIdle = onFailureToIdle,
            iterationsWaited = iterationsWaited + 1,
            iterationsIdle = iterationsIdle + 1,
          )
        }
      } else {
        TestifyLogger.log("Idled after $iterationsWaited iterations.")
        onIdle()
      }

      return
    }
    val unidledResourceNames =
      unidledResources.map { it::class.java.simpleName }

    // This limit is checked only while some resource is busy. An unbroken idle run ends at 600
    // checks instead.
    if (iterationsWaited >= MAX_ITERATIONS) {
      onFailureToIdle(
        "Testify waited for $iterationsWaited iterations to idle but never did. The following " +
          "resources were not idle $unidledResourceNames.",
      )
      return
    }

    if (iterationsIdle != 0) {
      TestifyLogger.log(
        "Failed to settle after $iterationsIdle iterations, waiting for resources to idle again. " +
          "The following resources became active: $unidledResourceNames.",
      )
    } else if (iterationsWaited > 0 && iterationsWaited % LOG_INTERVAL == 0) {
      TestifyLogger.log(
        "Waited to idle for $iterationsWaited iterations. The following resources are not idle " +
          "$unidledResourceNames.",
      )
    }

    Handler(idleCheckingLooper).post {
      // Passing 0 restarts the settle count after any activity.
      waitForIdleInternal(onIdle, onFailureToIdle, iterationsWaited + 1, 0)
    }
  }
}
