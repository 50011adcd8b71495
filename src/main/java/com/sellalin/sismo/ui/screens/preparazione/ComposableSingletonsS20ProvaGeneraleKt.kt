package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.runtime.Composable

object `ComposableSingletons$S20ProvaGeneraleKt` {
  /**
   * Takes no receiver scope, unlike the column lambdas, and renders only MarchioProva.
   */
  internal var lambda_1: @Composable () -> Unit = {
                    MarchioProva()
            }
}
