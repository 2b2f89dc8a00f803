/*
 * Forwards the launching intent's extras, categories, data URI and action to MainActivity, then
 * finishes itself so it does not stay on the back stack.
 */
package com.shopify.banking

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class LinkRedirectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent =
            Intent(
                this,
                MainActivity::class.java,
            ).apply {
                // CLEAR_TOP removes any activities above an existing MainActivity in its task
                // instead of stacking them under a new one.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
                putExtras(getIntent())
                getIntent().categories?.let { categories ->
                    for (category in categories) {
                        addCategory(category)
                    }
                }
                data = getIntent().data
                action = getIntent().action
            }

        startActivity(intent)
        finish()
    }
}
