/*
 * File-private constants for the Banking GraphQL path and placeholder endpoint.
 */
package com.shopify.banking.foundation.graphql

private const val BANKING_PATH = "/admin/banking/graphql"
private const val PLACEHOLDER_ENDPOINT = "https://placeholder.invalid/admin/banking/graphql"
