package com.shopify.banking.foundation.nativescreen

import androidx.compose.runtime.Composable

/**
 * Process-wide registry of host-defined Compose screens, keyed by screen id.
 */
public object NativeScreenRegistry {
    /**
     * Insertion-ordered and unsynchronized. Re-registering an id keeps its original position.
     */
    private val factories = LinkedHashMap<
        String,
        @Composable (
            screenId: String,
            navigator: NativeScreenNavigator,
            presentationStyle: PresentationStyle,
        ) -> Unit,
        >()

    /**
     * Registers [content] under [screenId], replacing any earlier entry.
     */
    public fun register(
        screenId: String,
        content: @Composable (
            screenId: String,
            navigator: NativeScreenNavigator,
            presentationStyle: PresentationStyle,
        ) -> Unit,
    ) {
        factories[screenId] = content
    }

    /**
     * Registers a batch of host-defined screens. Each manifest carries
     * its own screenId + composable. See [NativeScreenManifest].
     */
    public fun register(manifests: List<NativeScreenManifest>) {
        // Applied in list order, so a duplicate screenId later in the list wins.
        for (manifest in manifests) {
            register(manifest.screenId, manifest.content)
        }
    }

    /**
     * Null when screenId was never registered.
     */
    public fun composableFor(screenId: String): (@Composable (
        screenId: String,
        navigator: NativeScreenNavigator,
        presentationStyle: PresentationStyle,
    ) -> Unit)? = factories[screenId]
}
