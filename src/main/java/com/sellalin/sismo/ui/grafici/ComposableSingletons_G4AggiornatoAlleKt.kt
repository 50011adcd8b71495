@file:Suppress(
    "UnusedReceiverParameter",
)

package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Created once, so every frame without state reuses this same content lambda.
 */
object `ComposableSingletons$G4AggiornatoAlleKt` {
    // Content of the chart frame when there is no state to show.
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        RiquadroDatoAssente(
            TestiGrafici.g4SenzaStato
        )
    }
}
