package com.sellalin.sismo.nav

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.t

internal object ComposableSingletons {
  /**
   * Kept in an object so every caller shares this one lambda instance.
   */
  internal val lambda1: @Composable ColumnScope.() -> Unit = {
    Paragrafo(t("interfaccia.segnaposto.titolo"))
    Paragrafo(t("interfaccia.segnaposto.testo"))
  }
}
