@file:Suppress(
    "UnusedReceiverParameter",
)

package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Created once and shared, so every empty frame reuses this one lambda.
 */
object `ComposableSingletons$G5LaMiaGenteKt` {
    // Content of the chart frame when there is nobody to show.
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        RiquadroDatoAssente(
            TestiGrafici.g5Vuoto
        )
    }
}
