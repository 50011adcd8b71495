@file:Suppress(
    "UnusedReceiverParameter",
)

package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Held by an object, so each frame without a list reuses one lambda.
 */
object `ComposableSingletons$G7ProntoKt` {
    // Content of the chart frame when there is no list to show.
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        RiquadroDatoAssente(
            TestiGrafici.g7SenzaElenco
        )
    }
}
