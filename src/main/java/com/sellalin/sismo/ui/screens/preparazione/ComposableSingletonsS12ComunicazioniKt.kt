package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsS12ComunicazioniKt {
  /**
   * Column content made of one paragraph, whose text comes from the catalog key comunicati.regola.
   */
  internal var lambda_1: @Composable ColumnScope.() -> Unit = {
                    Paragrafo(
                        dalCatalogo("comunicati.regola")
                    )
            }
}
