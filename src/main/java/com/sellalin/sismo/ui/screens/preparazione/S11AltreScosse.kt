/*
 * Shows the aftershocks screen inside a scrollable screen scaffold: a catalogue title, one
 * paragraph per entry of the catalogue's paragraph list, a large close button only when a close
 * action is passed, then space at the bottom. catalogoPronto is called first, before any catalogue
 * text is read.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Schermata 11 — Altre scosse (repliche).
 */
@Composable
fun S11AltreScosse(onChiudi: (() -> Unit)? = null) {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    ImpalcaturaSchermata(
        titolo = dalCatalogo("repliche.titolo"),
        scorrevole = true,
    ) {
        // I paragrafi vengono dal catalogo dei testi.
        for (paragrafo in listaDalCatalogo("repliche.paragrafi")) {
            Paragrafo(paragrafo)
        }

        /* Chiudi: visibile solo quando c'è un'azione di chiusura. */
        if (onChiudi != null) {
            // One catalogue key supplies both the button label and its description.
            TastoGrande(
                testo = dalCatalogo("preparazione.chiudi"),
                colore = colori.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
            )
        }
        // This 24 dp gap always comes last, after the button or, without one, after the final
        // paragraph.
        Spacer(Modifier.height(24.dp))
    }
}
