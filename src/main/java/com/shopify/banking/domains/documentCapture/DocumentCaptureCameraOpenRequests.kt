package com.shopify.banking.domains.documentCapture

internal class DocumentCaptureCameraOpenRequests {
    private var nextIdentifier = 0
    private var activeIdentifier: Int? = null

    fun isOpening(): Boolean = activeIdentifier != null

    /** Claims the only request allowed to open the camera session. */
    fun begin(): Int {
        // Throws IllegalStateException while a request is active, so check isOpening first.
        check(activeIdentifier == null)
        val identifier = nextIdentifier + 1
        nextIdentifier = identifier
        activeIdentifier = identifier
        return identifier
    }

    /**
     * Completes only the current request. Returns whether the given request
     * was the current one.
     */
    fun complete(identifier: Int): Boolean {
        // A stale or invalidated identifier returns false and leaves the active request untouched.
        if (activeIdentifier != identifier) return false
        activeIdentifier = null
        return true
    }

    /** Invalidates the current request so a later completion is ignored. */
    fun invalidate() {
        activeIdentifier = null
    }
}
