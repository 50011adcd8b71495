package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsS16AreeComuneKt {
  /**
   * Column content with a single paragraph, from the aree_attesa.regola catalog key.
   */
  internal var lambda_1: @Composable ColumnScope.() -> Unit = {
                    Paragrafo(
                        dalCatalogo("aree_attesa.regola")
                    )
            }
}
