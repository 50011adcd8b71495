package com.sellalin.sismo.ui.mappa

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.t

/**
 * As a val in an object, the same lambda instance is used on every call.
 */
internal object SchermataMappaComposableSingletons {
    /** Contenuto del riquadro mostrato quando la mappa non ha rete. */
    val senzaRete: @Composable ColumnScope.() -> Unit = {
        Paragrafo(t("mappa.senza_rete"))
    }
}
