package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsS14KitKt {
  /**
   * Column content with a single paragraph holding the kit reminder text.
   */
  internal var lambda_1: @Composable ColumnScope.() -> Unit = {
                    Paragrafo(dalCatalogo("preparazione.kit.promemoria"))
            }
}
