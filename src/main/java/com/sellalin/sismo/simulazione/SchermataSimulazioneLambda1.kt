package com.sellalin.sismo.simulazione

import androidx.compose.runtime.Composable
import com.sellalin.sismo.ui.common.t

/** I limiti della simulazione: il titolo e poi una riga per ogni voce del catalogo. */
internal val limitiSimulazione: @Composable () -> Unit = {
    Titolo(t("simulazione.limiti_titolo"))

    listaCatalogo("simulazione.limiti").forEach { Riga(it) }
}
