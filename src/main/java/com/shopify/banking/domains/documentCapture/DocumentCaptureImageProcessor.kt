/*
 * Processes camera captures on a background executor and delivers each result on the main thread,
 * allowing only one active capture at a time through an increasing identifier. Call beginCapture
 * before process; with no active identifier, process deletes the image and returns. When the
 * main-thread callback runs, it claims the identifier and clears it, so each beginCapture yields
 * at most one completion. If posting fails, the executor rejects the task, or release shuts it
 * down, the image is deleted and the identifier is cleared if it is still the active one.
 */
package com.shopify.banking.domains.documentCapture

import android.os.Handler
import android.os.Looper
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureCameraCapture
import com.shopify.banking.domains.documentCapture.models.DocumentCaptureContract
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import kotlin.math.floor
import kotlin.math.max

internal class DocumentCaptureImageProcessor(
    private val executor: ExecutorService = Executors.newSingleThreadExecutor(),
    private val postToMain: ((() -> Unit) -> Boolean) = documentCaptureMainThreadPoster(),
    private val encodeCheck: (DocumentCaptureCameraCapture) -> DocumentCaptureCameraCapture =
        DocumentCaptureCheckImageEncoder::encode,
    private val delete: (String) -> Unit = { path ->
        File(path.removePrefix("file://")).delete()
    }
) {
    // Only increases, so a finished task can never match an identifier handed out later.
    private var nextIdentifier: Int = 0
    // Null means no capture may deliver a result; set by beginCapture, cleared on delivery,
    // failure or invalidate.
    private var activeIdentifier: Int? = null

    @Synchronized
    fun beginCapture() {
        // Pre-increment, so the first capture gets 1 and each later call supersedes any task still
        // in flight.
        activeIdentifier = ++nextIdentifier
    }

    @Synchronized
    fun invalidate() {
        activeIdentifier = null
    }

    fun process(
        capture: DocumentCaptureCameraCapture,
        type: String,
        completion: (Result<DocumentCaptureCameraCapture>) -> Unit
    ) {
        // Snapshot under the lock; the task later compares it with the field to detect a newer
        // beginCapture or an invalidate.
        val identifier = synchronized(this) { activeIdentifier }
        if (identifier == null) {
            delete(capture.imagePath)
            return
        }

        // Results for a capture that is no longer the active one are dropped and its image file deleted.
        val task = DocumentCaptureImageProcessingTask(
            process = {
                val result = runCatching {
                    // Only CHECK captures are re-encoded; runCatching turns an encoder exception
                    // into a failed Result instead of crashing the worker.
                    if (type == DocumentCaptureContract.CHECK) encodeCheck(capture) else capture
                }
                val posted = postToMain {
                    // Check and clear happen in one locked block, so a second path can never also
                    // treat this identifier as current.
                    val isCurrent = synchronized(this) {
                        (activeIdentifier == identifier).also { current ->
                            if (current) activeIdentifier = null
                        }
                    }
                    if (!isCurrent) {
                        delete(capture.imagePath)
                        return@postToMain
                    }
                    // On failure the image is deleted before the completion sees the error; on
                    // success the file stays for the caller.
                    if (result.isFailure) delete(capture.imagePath)
                    completion(result)
                }
                if (!posted) {
                    synchronized(this) {
                        if (activeIdentifier == identifier) activeIdentifier = null
                    }
                    delete(capture.imagePath)
                }
            },
            onDiscarded = {
                synchronized(this) {
                    if (activeIdentifier == identifier) activeIdentifier = null
                }
                delete(capture.imagePath)
            }
        )

        try {
            executor.execute(task)
        } catch (error: RejectedExecutionException) {
            // A shut-down executor rejects new work; discarding frees the image instead of leaking
            // it.
            task.discard()
        }
    }

    fun release() {
        invalidate()
        // shutdownNow returns tasks that never started, and only the processing tasks are
        // discarded.
        val pendingTasks = executor.shutdownNow().filterIsInstance<DocumentCaptureImageProcessingTask>()
        pendingTasks.forEach(DocumentCaptureImageProcessingTask::discard)
    }
}

internal fun documentCaptureScaledDimensions(
    width: Int,
    height: Int,
    maxDimension: Int
): Pair<Int, Int> {
    // Non-positive sizes throw IllegalArgumentException.
    require(width > 0 && height > 0 && maxDimension > 0)
    val longestSide = max(width, height)
    if (longestSide <= maxDimension) return width to height

    val scale = maxDimension.toDouble() / longestSide.toDouble()
    // For example, 4000x3000 with max 1600 gives scale 0.4 and 1600x1200; 5000x2 with max 1000
    // gives 1000x0, raised to 1000x1.
    return max(1, floor(width * scale).toInt()) to max(1, floor(height * scale).toInt())
}

internal fun documentCaptureMainThreadPoster(): (() -> Unit) -> Boolean {
    val handler = Handler(Looper.getMainLooper())
    return { work -> handler.post { work() } }
}
