package com.shopify.banking.foundation.nativescreen

import androidx.compose.runtime.Composable

/**
 * A single host-registered Compose screen: its [screenId] name and the
 * [content] body. A list of these can be passed into
 * [NativeScreenRegistry.register] with a single call.
 */
public class NativeScreenManifest(
    public val screenId: String,
    public val content: @Composable (
        screenId: String,
        navigator: NativeScreenNavigator,
        presentationStyle: PresentationStyle,
    ) -> Unit,
)
