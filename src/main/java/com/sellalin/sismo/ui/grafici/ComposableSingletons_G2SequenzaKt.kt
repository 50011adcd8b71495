@file:Suppress(
    "UnusedReceiverParameter",
)

package com.sellalin.sismo.ui.grafici

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * One shared lambda draws the missing-data box, then the back-text row below it in the column.
 */
object `ComposableSingletons$G2SequenzaKt` {
    // Content of the chart frame when there is no sequence to show.
    internal val lambda_1: @Composable ColumnScope.() -> Unit = {
        RiquadroDatoAssente(
            TestiGrafici.g2Vuoto
        )
        RigaTesto(
            TestiGrafici.g2Indietro
        )
    }
}
