package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

// =============================================================================
//  Schermata S15 — Piano di famiglia (“preparazione.piano_famiglia.*”).
//  Quattro campi liberi (ritrovo, secondo ritrovo, fuori zona, bambini) letti e
//  scritti nell’archivio, con un pulsante che salva e controlla il risultato.
//  Sotto, due riquadri informativi.
// =============================================================================
@Composable
fun S15PianoFamiglia(
    /** `null` = lo fornisce [ricordaArchivio]. */
    archivio: Archivio? = null,
    /** Azione del tasto di chiusura; con `null` il tasto non viene mostrato. */
    onChiudi: (() -> Unit)? = null,
) {
    catalogoPronto()
    val sismo = LocalColoriSismo.current
    val arch = archivio ?: ricordaArchivio()
    val gestFocus = LocalFocusManager.current

    // Per ogni campo: chiave nell’archivio e chiave dell’etichetta nel catalogo.
    // Built once per composition. The pairs fix both the order of the fields on screen and the
    // keys written to the archive.
    val campiTesto = remember {
        listOf(
            Archivio.CHIAVE_RITROVO to "preparazione.piano_famiglia.campo_ritrovo",
            Archivio.CHIAVE_RITROVO_2 to "preparazione.piano_famiglia.campo_ritrovo_2",
            Archivio.CHIAVE_FUORI_ZONA to "preparazione.piano_famiglia.campo_fuori_zona",
            Archivio.CHIAVE_BAMBINI to "preparazione.piano_famiglia.campo_bambini",
        )
    }
    // Keyed on arch, so a different archive rebuilds the map from its own stored values instead of
    // keeping text typed for the previous one. Each of the four keys is always present after this.
    val testi = remember(arch) {
        mutableStateMapOf<String, String>().apply {
            campiTesto.forEach { (chiave, _) -> put(chiave, arch.leggi(chiave)) }
        }
    }
    // Stays null until the first save. It is not keyed on arch, so the last result survives an
    // archive change.
    var esito by remember { mutableStateOf<EsitoSalvataggio?>(null) }
    // Focus is cleared first, then a copy of the current texts is taken, so salvaEControlla gets a
    // fixed map rather than the live state map.
    fun salva() { gestFocus.clearFocus(); esito = salvaEControlla(arch, testi.toMap()) }

    ImpalcaturaSchermata(titolo = dalCatalogo("interfaccia.schermate.S15"), scorrevole = true) {

        Paragrafo(testo = dalCatalogo("preparazione.piano_famiglia.istruzione"))

        Avviso(testo = dalCatalogo("preparazione.salvataggio_locale"))

        // Ogni modifica va subito nell’archivio; il pulsante salva e controlla tutti i campi.
        Riquadro {
            campiTesto.forEach { (chiave, chiaveEtichetta) ->
                CampoScritto(
                    etichetta = dalCatalogo(chiaveEtichetta),
                    valore = testi[chiave].orEmpty(),
                    onCambia = { nuovo -> testi[chiave] = nuovo; arch.scrivi(chiave, nuovo) },
                    // L’invio della tastiera salva tutti i campi.
                    onInvio = { salva() },
                )
            }
            // Receives a fresh copy of the texts on every recomposition.
            TastoSalvaArchivio(valoriCorrenti = testi.toMap(), salvataggio = esito, onSalva = { salva() })
        }

        Riquadro { DettaglioS15Piano() }

        Riquadro { DettaglioS15Rimandi() }

        if (onChiudi != null) {
            TastoGrande(
                testo = dalCatalogo("preparazione.chiudi"),
                colore = sismo.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/** primo riquadro informativo: il contatto fuori zona. */
@Composable
private fun ColumnScope.DettaglioS15Piano() {
    TitoloSezione(
        dalCatalogo("preparazione.piano_famiglia.titolo_fuori_zona")
    )
    Paragrafo(dalCatalogo("contatto_fuori_zona"))
}

/** secondo riquadro informativo: il messaggio scritto. */
@Composable
private fun ColumnScope.DettaglioS15Rimandi() {
    TitoloSezione(
        dalCatalogo("preparazione.piano_famiglia.titolo_messaggio_scritto")
    )
    Paragrafo(dalCatalogo("messaggio_scritto"))
}
