package com.shopify.banking.designsystem.screen

/**
 * Module-internal, for NeobankScreen's fade edges.
 */
internal enum class ScreenFadeEdge { Top, Bottom }
