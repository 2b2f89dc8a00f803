package com.shopify.banking.designsystem.screen

/**
 * Top-level private, so only code in this file can use it.
 */
private enum class ScreenFadeEdge { Top, Bottom }
