/*
 * Runs a processing step or reports it discarded, whichever comes first: the lock makes the Queued
 * check-and-set atomic, so each task calls at most one of process and onDiscarded, once.
 */
package com.shopify.banking.domains.documentCapture

internal class DocumentCaptureImageProcessingTask(
    private val process: () -> Unit,
    private val onDiscarded: () -> Unit,
) : Runnable {
    private enum class State {
        Queued,
        Started,
        Discarded,
    }

    private var state = State.Queued

    override fun run() {
        synchronized(this) {
            if (state != State.Queued) return

            state = State.Started
        }

        // Called outside the lock, so a long process never blocks discard, which just returns.
        process()
    }

    fun discard() {
        synchronized(this) {
            if (state != State.Queued) return

            state = State.Discarded
        }

        onDiscarded()
    }
}
