/*
 * Shows the gas-or-fire screen once the text catalogue is ready: the "gas" block's title in the
 * alarm colour, then its gestures and prohibitions.
 */
package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.runtime.Composable
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Schermata per gas o fuoco: gesti e divieti del blocco "gas".
 */
@Composable
fun S6GasFuoco() {
    if (!catalogoPronto()) return
    val colori = LocalColoriSismo.current

    val azione = CatalogoTesti.azione("gas")
    ImpalcaturaSchermata(
        titolo = "",
    ) {
        // Without a "gas" block, the scaffold stays empty under its blank title.
        if (azione == null) return@ImpalcaturaSchermata
        TitoloEGesti(titolo = azione.titolo, colore = colori.allarme, gesti = azione.gesti.take(3))
        // Only the first two prohibitions are shown, and the first three gestures above.
        for (divieto in azione.divieti.take(2)) {
            Divieto(testo = divieto)
        }
    }
}
