package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.Contesto
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.nav.Rotte
import com.sellalin.sismo.ui.common.ALTEZZA_TASTO
import com.sellalin.sismo.ui.common.DISTANZA_TASTI
import com.sellalin.sismo.ui.common.EtichettaFonte
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * S2 — CHE FACCIO ADESSO.
 *
 * Se per il livello locale e il contesto esiste un blocco d'azione si mostra
 * quell'istruzione (titolo, gesti, divieti), altrimenti la descrizione del
 * livello e la sua fonte.
 */
@Composable
fun S2CheFaccio(
    livello: LivelloLocale? = null,
    contesto: Contesto = Contesto.IGNOTO,
    suCosta: Boolean = false,
    onNavigare: (String) -> Unit = {},
) {
    // Nothing is drawn until catalogoPronto() is true, because both branches read texts from
    // CatalogoTesti.
    if (!catalogoPronto()) return

    val sismo = LocalColoriSismo.current
    val bloccoId = chiaveAzione(livello, contesto, suCosta)
    val blocco = bloccoId?.let { CatalogoTesti.azione(it) }
    // n stays null unless the level is known and its source quality is not IGNOTO, so an uncertain
    // level hides every level-bound screen.
    val n = livello?.takeIf { it.eNoto() && it.qualita != QualitaFonte.IGNOTO }?.n

    // Le schermate legate a un intervallo di livelli compaiono solo se il livello noto vi rientra.
    val altre = Rotte.daCheFaccioAdesso.filter { id ->
        val livelli = Rotte.livelliCheAprono[id] ?: return@filter true
        // Routes missing from livelliCheAprono are always kept; for example, a route whose levels
        // include 4 appears when n is 4 and is hidden when n is null.
        n != null && n in livelli
    }

    ImpalcaturaSchermata("") {
        // Both checks are needed: a key with no catalog entry falls through to the descriptive
        // branch.
        if (bloccoId != null && blocco != null) {
            TitoloEGesti(
                titolo = blocco.titolo,
                colore = if (titoloDicePericolo(bloccoId)) sismo.allarme else sismo.testo,
                gesti = blocco.gesti.take(3),
                riservaMinima = ALTEZZA_TASTO + DISTANZA_TASTI,
            )
            // With weight and fill = false, the column takes only the space it needs within what
            // is left, and scrolls when its rows overflow.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                blocco.divieti.take(2).forEach { Divieto(testo = it) }
                blocco.chiamare?.let { RigaChiamare(testo = it) }
                blocco.nonSappiamo?.let { RigaMedia(testo = it) }
                TastiAltreSchermate(altre, onNavigare)
            }
        } else {
            val descrizione = livello?.takeIf { it.eNoto() }?.let { CatalogoTesti.livello(it.n) }
            if (descrizione != null) {
                TitoloAzione(descrizione.nome, sismo.testo)
                RigaGrande(testo = descrizione.significato)
            } else {
                // Used only when there is no catalog description; a blank explanation leaves the
                // screen without a title.
                livello?.spiegazione?.takeIf { it.isNotBlank() }?.let { TitoloAzione(it, sismo.testo) }
            }
            // Shown even when the level is null, in which case it is labelled IGNOTO with no
            // timestamp.
            EtichettaFonte(qualita = livello?.qualita ?: QualitaFonte.IGNOTO, istante = livello?.calcolatoMs)
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                TastiAltreSchermate(altre, onNavigare)
            }
        }
    }
}

@Composable
private fun TastiAltreSchermate(altre: List<String>, onNavigare: (String) -> Unit) {
    val sismo = LocalColoriSismo.current
    for (id in altre) {
        // Each click passes the id captured in its own iteration.
        TastoGrande(testo = Rotte.nome(id), colore = sismo.azione, onClick = { onNavigare(id) })
    }
}
