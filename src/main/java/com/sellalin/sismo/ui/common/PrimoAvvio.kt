/*
 * Shows the first-launch screen: a read-aloud button above an S19CheNonSappiamo panel, which gets
 * the confirm callback unchanged. A VoceSchermata is created once and provided through
 * LocalVoceSchermata to the content below. When pressed, the button reads that object's lines, or
 * the title alone if it has none. The same button stops a reading in progress, and it shows a
 * notice when Italian speech is unavailable.
 */
package com.sellalin.sismo.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.screens.preparazione.S19CheNonSappiamo
import com.sellalin.sismo.ui.theme.LocalColoriSismo

@Composable
fun SchermataPrimoAvvio(onConfermato: () -> Unit) {
    val colori = LocalColoriSismo.current
    // remember keeps one VoceSchermata across recompositions, so lines stored in it survive until
    // the button reads them.
    val vocePagina = remember { VoceSchermata() }
    val voce = ricordaLettoreVoce()
    CompositionLocalProvider(LocalVoceSchermata provides vocePagina) {
        Column(
            modifier = Modifier.fillMaxSize().background(colori.fondo),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TastoVoce(vocePagina, voce, t("interfaccia.primo_avvio.titolo"))
            // Weight 1f gives the panel all the height the button leaves free.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                S19CheNonSappiamo(
                    onConfermato,
                    t("interfaccia.primo_avvio.titolo"),
                    t("interfaccia.primo_avvio.istruzione"),
                    t("interfaccia.primo_avvio.conferma"),
                    t("interfaccia.primo_avvio.rileggi"),
                    true,
                )
            }
        }
    }
}

@Composable
private fun TastoVoce(vocePagina: VoceSchermata, voce: LettoreVoce, titolo: String) {
    val colori = LocalColoriSismo.current
    // Holds the notice text, with null meaning no notice; every click clears it first.
    var avvisoVoce by remember { mutableStateOf<String?>(null) }
    Column(modifier = Modifier.padding(horizontal = 20.dp).padding(top = 16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The label follows voce.inLettura, so while reading the same button reads as stop and its
        // click calls ferma.
        TastoGrande(
            testo = if (voce.inLettura) t("interfaccia.tasti.leggimelo_ferma") else t("interfaccia.tasti.leggimelo"),
            colore = colori.azione,
            descrizione = t("interfaccia.voce.descrizione_tasto"),
            evidenziato = true,
            onClick = {
                avvisoVoce = null
                if (voce.inLettura) voce.ferma() else {
                    // Without Italian speech nothing is read, and only the notice appears.
                    if (!voce.italianoDisponibile) avvisoVoce = t("interfaccia.voce.non_disponibile") else {
                        // Without registered lines, read the title alone
                        val righe = vocePagina.righe
                        voce.leggi(if (righe.isNotEmpty()) righe else listOf(titolo))
                    }
                }
            },
        )
        avvisoVoce?.let { Paragrafo(it) }
    }
}
