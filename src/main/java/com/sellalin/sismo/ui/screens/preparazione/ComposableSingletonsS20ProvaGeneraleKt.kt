package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.runtime.Composable

object ComposableSingletonsS20ProvaGeneraleKt {
  /**
   * Takes no receiver scope, unlike the column lambdas, and renders only MarchioProva.
   */
  internal var lambda_1: @Composable () -> Unit = {
                    MarchioProva()
            }
}
