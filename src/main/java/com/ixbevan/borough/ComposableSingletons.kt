/*
 * Keeps small composable lambdas as vals of singleton objects, so each lambda is created once and
 * the same instance is passed wherever it is needed. Each draws one fixed icon or label, and the
 * two whose styling is not fixed take it from MaterialTheme when they run.
 */
package com.ixbevan.borough

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by MainActivity.
 */
internal object ComposableSingletons {
    internal object MainActivityKt {
        /**
         * The null content description marks the icon as decorative for accessibility services.
         */
        val searchIconLambda: @Composable () -> Unit = {
            Icon(Icons.Default.Search, contentDescription = null)
        }

        /**
         * Padding comes before size, so the 28dp icon sits inside a 56dp footprint (28 + 14 + 14).
         */
        val personIconLambda: @Composable () -> Unit = {
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier
                    .padding(14.dp)
                    .size(28.dp),
                tint = MaterialTheme.colorScheme.primary
            )
        }

        /**
         * The LazyItemScope receiver means this lambda can only be invoked inside a lazy list
         * item.
         */
        val labelLambda: @Composable LazyItemScope.() -> Unit = {
            Text(
                "SAMPLEAPP · EXAMPLE STUDIO",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }

        /**
         * The auto-mirrored arrow flips to point left in right-to-left layouts.
         */
        val arrowLambda: @Composable () -> Unit = {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
        }
    }
}
