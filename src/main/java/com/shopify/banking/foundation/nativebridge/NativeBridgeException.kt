/*
 * Signals token-request failures: no handler registered, host-reported error, or teardown.
 */
package com.shopify.banking.foundation.nativebridge

public class NativeBridgeException(message: String) : Exception(message)
