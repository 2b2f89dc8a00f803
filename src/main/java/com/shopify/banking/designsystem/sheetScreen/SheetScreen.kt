/*
 * Lays out the body of a bottom sheet as a single full-width column: a header row at the top, then
 * either the caller's content or a centered loading spinner, then an optional footer. The header's
 * look is chosen from the SheetScreenHeader variant passed in: nothing, a close button with a text
 * title, or three caller-supplied slots.
 */
package com.shopify.banking.designsystem.sheetScreen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import com.shopify.banking.designsystem.iconButton.NeobankIconButtonEmphasis
import com.shopify.banking.designsystem.iconButton.NeobankIconButton
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.screenHeader.NeobankScreenHeader
import com.shopify.banking.designsystem.spinner.NeobankSpinner
import com.shopify.banking.designsystem.theme.NeobankTheme

/**
 * A composable function that serves as a container for content within a bottom sheet.
 *
 * @param header The header content to be displayed at the top of the sheet.
 * @param modifier The modifier to be applied to the sheet.
 * @param footer The footer content to be displayed at the bottom of the sheet.
 * @param isLoading A boolean indicating whether the sheet is in a loading state.
 * @param content The main content of the sheet.
 */
@Composable
fun SheetScreen(
    modifier: Modifier = Modifier,
    header: SheetScreenHeader = SheetScreenHeader.None,
    footer: @Composable (() -> Unit)? = null,
    isLoading: Boolean = false,
    content: @Composable () -> Unit,
) {
    // The caller's modifier is applied first, so it wraps the fillMaxWidth and background that
    // follow; any padding the caller adds falls outside the elevated background.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(color = NeobankTheme.colors.surfaceElevatedOnScrim),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header row is always called, even for None, which draws nothing and so takes no
        // space.
        SheetScreenHeaderRow(header = header)

        // While loading, content is not composed at all, so any remembered state inside it is
        // dropped each time isLoading goes from false to true.
        if (isLoading) {
            // Equal top and bottom padding give the spinner a fixed-height area in place of the
            // content.
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(
                        top = NeobankTheme.spacing.sp1400,
                        bottom = NeobankTheme.spacing.sp1400,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                NeobankSpinner()
            }
        } else {
            content()
        }

        // The footer is shown whether or not the sheet is loading; its bottom padding keeps it
        // clear of the bottom screen inset.
        if (footer != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        bottom = NeobankTheme.spacing.specialSafeViewInsetB,
                    ),
                contentAlignment = Alignment.TopStart,
            ) {
                footer()
            }
        }
    }
}

@Composable
private fun SheetScreenHeaderRow(header: SheetScreenHeader) {
    // The when covers all three header variants, so each one produces either nothing or one
    // NeobankScreenHeader with the same top padding.
    when (header) {
        SheetScreenHeader.None -> Unit

        is SheetScreenHeader.Title -> {
            // No trailing slot is passed here; the cross button on the left calls header.onClose,
            // and the title is body text in medium weight.
            NeobankScreenHeader(
                modifier = Modifier.padding(
                    top = NeobankTheme.spacing.sp400,
                ),
                leadingContent = {
                    NeobankIconButton(
                        icon = NeobankIconName.Cross,
                        contentDescription = header.closeContentDescription,
                        onClick = header.onClose,
                        emphasis = NeobankIconButtonEmphasis.Secondary,
                    )
                },
                titleContent = {
                    BasicText(
                        text = header.title,
                        style = NeobankTheme.textStyles.body.copy(
                            color = NeobankTheme.colors.contentPrimary,
                            fontWeight = FontWeight.Medium,
                        ),
                    )
                },
            )
        }

        is SheetScreenHeader.Custom -> {
            // The caller's left, middle and right slots go straight into the header's leading,
            // title and trailing positions without change.
            NeobankScreenHeader(
                modifier = Modifier.padding(
                    top = NeobankTheme.spacing.sp400,
                ),
                leadingContent = header.left,
                titleContent = header.middle,
                trailingContent = header.right,
            )
        }
    }
}
