package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.DaLeggere
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.theme.LocalColoriSismo

// S24 — avvertenze del catalogo, in sola lettura.
@Composable
fun S24Avvertenze() {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    // remember keeps the block list across recompositions, and letturaSicura gets an empty list as
    // its fallback value.
    val blocchi = remember { letturaSicura(emptyList()) { CatalogoTesti.avvertenze() } }
    val titolo = dalCatalogo("avvertenze.titolo")
    val sottotitolo = dalCatalogo("avvertenze.sottotitolo")
    // Strings go heading first, then subheading, then each block's title and text in turn, so two
    // blocks give six strings.
    DaLeggere(*(listOf(titolo, sottotitolo) +
            blocchi.flatMap { listOf(it.titolo, it.testo) }).toTypedArray())
    ImpalcaturaSchermata(titolo, scorrevole = true) {
        Avviso(sottotitolo, colore = colori.allarme, completo = true)
        blocchi.forEach { b ->
            Riquadro {
                TitoloSezione(b.titolo)
                Paragrafo(b.testo)
            }
        }
        Paragrafo(dalCatalogo("interfaccia.copyright"))
        Spacer(Modifier.height(24.dp))
    }
}
