/*
 * Shows the catalogue action keyed "polvere": a title with up to three gestures in the alarm
 * colour, then a scrolling column of up to two prohibitions and an optional last row.
 */
package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.theme.LocalColoriSismo

@Composable
fun S9Polvere() {
    // Draws nothing until the catalogue is ready, so the lookup below waits for it.
    if (!catalogoPronto()) return
    val c = LocalColoriSismo.current
    val azione = CatalogoTesti.azione("polvere")

    ImpalcaturaSchermata("", scorrevole = false) {
        if (azione != null) {
            TitoloEGesti(azione.titolo, c.allarme, azione.gesti.take(3))
            // fill = false lets this column take only the height it needs, scrolling inside the
            // space left under the title.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                azione.divieti.take(2).forEach { Divieto(it) }
                azione.nonSappiamo?.let { RigaMedia(it) }
            }
        }
    }
}
