package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsS13PuntiSicuriKt {
  /**
   * Column content with a single paragraph, from the key
   * preparazione.punti_sicuri.uso_in_emergenza.
   */
  internal var lambda_1: @Composable ColumnScope.() -> Unit = {
                    Paragrafo(dalCatalogo("preparazione.punti_sicuri.uso_in_emergenza"))
            }
}
