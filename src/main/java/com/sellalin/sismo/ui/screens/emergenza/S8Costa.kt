/*
 * Shows the coast emergency screen from the catalogue's "costa" action: a fixed title with at most
 * three gestures, then a scrolling column with at most two prohibitions, the number to call and
 * the unknowns line. Nothing is drawn until the catalogue is ready.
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

/**
 * S8 — costa. Titolo + i primi 3 gesti; poi, in una colonna scorrevole, fino a 2 divieti,
 * il numero da chiamare e la frase su ciò che non sappiamo.
 */
@Composable
internal fun S8Costa() {
    if (!catalogoPronto()) return
    val c = LocalColoriSismo.current
    val costa = CatalogoTesti.azione("costa")
    ImpalcaturaSchermata(titolo = "", scorrevole = false) {
        // If the "costa" action is missing, the scaffold stays empty with a blank title.
        val azione = costa ?: return@ImpalcaturaSchermata
        TitoloEGesti(azione.titolo, c.allarme, azione.gesti.take(3))
        // Weight without fill lets this column take only the leftover height, so it alone scrolls
        // while the gestures stay visible.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            azione.divieti.take(2).forEach { Divieto(it) }
            // The call row and the unknowns row are each skipped when the action has no value for
            // them.
            azione.chiamare?.let { RigaChiamare(it) }
            azione.nonSappiamo?.let { RigaMedia(it) }
        }
    }
}
