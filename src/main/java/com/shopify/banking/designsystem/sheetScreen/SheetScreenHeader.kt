/*
 * Describes the closed set of header forms a sheet screen can take: three optional custom slots,
 * no header, or a title with a close callback.
 */
package com.shopify.banking.designsystem.sheetScreen

import androidx.compose.runtime.Composable

public sealed interface SheetScreenHeader {
    public class Custom(
        public val left: (@Composable () -> Unit)? = null,
        public val middle: (@Composable () -> Unit)? = null,
        public val right: (@Composable () -> Unit)? = null,
    ) : SheetScreenHeader

    /**
     * Stateless singleton, so every screen without a header shares one instance.
     */
    public object None : SheetScreenHeader

    public class Title(
        public val title: String,
        public val onClose: () -> Unit,
        public val closeContentDescription: String,
    ) : SheetScreenHeader
}
