/*
 * Composes a sheet screen with a close icon in its header and a padded column of title, disclaimer
 * and a "see terms" button. Both click handlers work only through the injected navigator: close
 * pops this screen, and the terms button calls navigateAndPop toward a web view screen named by
 * string. That call passes along the sheet title. Every visible string comes from string
 * resources.
 */
package com.shopify.banking.screens.earningsrate

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.shopify.banking.designsystem.button.NeobankButton
import com.shopify.banking.designsystem.button.NeobankButtonEmphasis
import com.shopify.banking.designsystem.iconButton.NeobankIconButton
import com.shopify.banking.designsystem.iconButton.NeobankIconButtonEmphasis
import com.shopify.banking.designsystem.icons.generated.NeobankIconName
import com.shopify.banking.designsystem.sheetScreen.SheetScreen
import com.shopify.banking.designsystem.sheetScreen.SheetScreenHeader
import com.shopify.banking.designsystem.theme.NeobankTheme
import com.shopify.banking.foundation.nativescreen.NativeScreenNavigator
import com.shopify.banking.screens.R

@Composable
internal fun EarningsRate(
    navigator: NativeScreenNavigator,
) {
    // The terms title is resolved here because stringResource may only be called during
    // composition, not inside the click lambda that later passes it as a navigation parameter.
    val title = stringResource(R.string.earningsrate_terms_title)
    val closeText = stringResource(R.string.earningsrate_close)
    // Only the left slot of the custom header is filled, so the close icon is the sole header
    // control.
    SheetScreen(header = SheetScreenHeader.Custom(
        left = {
            NeobankIconButton(
                icon = NeobankIconName.Cross,
                contentDescription = closeText,
                onClick = remember(navigator) { { navigator.pop() } },
                emphasis = NeobankIconButtonEmphasis.Secondary
            )
        }
    )) {
        // Horizontal padding is sp600 and vertical padding is sp400, with sp200 between children.
        Column(
            modifier = Modifier.fillMaxWidth().padding(
                start = NeobankTheme.spacing.sp600,
                end = NeobankTheme.spacing.sp600,
                top = NeobankTheme.spacing.sp400,
                bottom = NeobankTheme.spacing.sp400
            ),
            verticalArrangement = Arrangement.spacedBy(NeobankTheme.spacing.sp200),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.earningsrate_title),
                color = NeobankTheme.colors.contentPrimary,
                style = NeobankTheme.textStyles.titleMedium.copy(fontWeight = FontWeight.Medium)
            )
            Text(
                text = stringResource(R.string.earningsrate_disclaimer),
                color = NeobankTheme.colors.contentSecondary,
                style = NeobankTheme.textStyles.body.copy(fontWeight = FontWeight.Medium)
            )
            // The button's own sp400 top padding adds to the column's sp200 gap, so the button
            // sits further from the disclaimer than the two texts sit from each other.
            NeobankButton(
                label = stringResource(R.string.earningsrate_see_terms),
                emphasis = NeobankButtonEmphasis.Tertiary,
                onClick = remember(navigator, title) {
                    {
                        // The destination is chosen by its string name, and the title travels in
                        // the params map under the key "defaultHeaderTitle".
                        navigator.navigateAndPop(
                            name = "AdminWebViewEarningsRateTerms",
                            params = mapOf(
                                "defaultHeaderTitle" to title
                            )
                        )
                    }
                },
                modifier = Modifier.padding(top = NeobankTheme.spacing.sp400)
            )
        }
    }
}
