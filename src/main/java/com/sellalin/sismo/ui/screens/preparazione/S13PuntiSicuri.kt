/*
 * Shows an editable list of safe spots, one per room, with room and spot text fields and a remove
 * button on each row, plus add, save and optional close buttons. Every edit goes through aggiorna,
 * which replaces the list held in state and writes it to the archive at once. The explicit save
 * writes the list again, reads it back and compares the two to choose a success or failure notice.
 * That notice is tied to the list it was computed for, so any later edit hides it.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * S13 — Dove andare in ogni stanza.
 *
 * L'utente inserisce i posti sicuri di ogni stanza (una tabella). La tabella e'
 * salvata nell'archivio locale. Integrata dalla scheda SCH_PORTA sulle porte.
 */
@Composable
fun S13PuntiSicuri(
    archivio: Archivio? = null,
    onChiudi: (() -> Unit)? = null,
) {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    // The given archive wins, otherwise one is remembered here; punti is loaded from it only at
    // first composition, because remember has no keys, so a different archivio passed later does
    // not reload the list.
    val memoria = archivio ?: ricordaArchivio()

    var punti by remember { mutableStateOf(memoria.leggiPunti()) }
    val focusManager = LocalFocusManager.current
    // The list as it was at the last explicit save; it stays null until the first save.
    var esitoSalvataggioConfermato by remember { mutableStateOf<List<PuntoSicuro>?>(null) }
    var esitoSalvataggioRiuscito by remember { mutableStateOf(false) }

    fun aggiorna(nuovi: List<PuntoSicuro>) {
        punti = nuovi
        memoria.scriviPunti(nuovi)
    }

    // Clearing focus ends editing in the text field before saving. Success means the read-back
    // list equals punti, not merely that the write call returned.
    fun salvaSenzaUscireDalleImpostazioni() {
        focusManager.clearFocus()
        memoria.scriviPunti(punti)
        esitoSalvataggioRiuscito = memoria.leggiPunti() == punti
        esitoSalvataggioConfermato = punti
    }

    ImpalcaturaSchermata(
        titolo = dalCatalogo("interfaccia.schermate.S13"),
        scorrevole = true,
    ) {
        Paragrafo(dalCatalogo("preparazione.punti_sicuri.istruzione"))
        Avviso(dalCatalogo("preparazione.salvataggio_locale"))

        SchedaDiConoscenza(id = "SCH_PORTA")

        // The save button below shows only when there is at least one entry, so an empty list has
        // no save button, though removing the last row has already written the empty list through
        // aggiorna.
        if (punti.isEmpty()) {
            Avviso(dalCatalogo("preparazione.punti_sicuri.vuoto"))
        }

        // Each row captures its indice and edits a copy of the current list at that position only.
        // For example, with three rows, removing index 1 keeps the entries at 0 and 2.
        punti.forEachIndexed { indice, punto ->
            Riquadro {
                CampoScritto(
                    etichetta = dalCatalogo("preparazione.punti_sicuri.campo_stanza"),
                    valore = punto.stanza,
                    onCambia = { nuovo ->
                        val nuovi = punti.toMutableList(); nuovi[indice] = punto.copy(stanza = nuovo); aggiorna(nuovi)
                    },
                    onInvio = { salvaSenzaUscireDalleImpostazioni() },
                )
                CampoScritto(
                    etichetta = dalCatalogo("preparazione.punti_sicuri.campo_punto"),
                    valore = punto.punto,
                    onCambia = { nuovo ->
                        val nuovi = punti.toMutableList(); nuovi[indice] = punto.copy(punto = nuovo); aggiorna(nuovi)
                    },
                    onInvio = { salvaSenzaUscireDalleImpostazioni() },
                )
                TastoGrande(
                    dalCatalogo("preparazione.punti_sicuri.togli"),
                    descrizione = dalCatalogo("preparazione.punti_sicuri.togli"),
                    colore = colori.attenzione,
                    onClick = { aggiorna(punti.filterIndexed { j, _ -> j != indice }) },
                )
            }
        }

        if (punti.isNotEmpty()) {
            TastoGrande(
                dalCatalogo("preparazione.salva"),
                descrizione = dalCatalogo("preparazione.salva"),
                colore = colori.azione,
                onClick = { salvaSenzaUscireDalleImpostazioni() },
            )
            // Example: after a save, typing one letter makes punti differ from the saved list and
            // the notice disappears; deleting that letter makes them equal again and the notice
            // returns.
            if (esitoSalvataggioConfermato == punti) {
                if (esitoSalvataggioRiuscito) {
                    Avviso(dalCatalogo("preparazione.salvato"), colore = colori.azione)
                } else {
                    Avviso(dalCatalogo("preparazione.salvataggio_non_riuscito"), colore = colori.allarme)
                }
            }
        }

        // The new empty entry is written to the archive straight away, so blank rows are stored;
        // puntiSicuriSalvati leaves them out.
        TastoGrande(
            dalCatalogo("preparazione.punti_sicuri.aggiungi"),
            descrizione = dalCatalogo("preparazione.punti_sicuri.aggiungi"),
            colore = colori.azione,
            onClick = { aggiorna(punti + PuntoSicuro("", "")) },
        )

        Riquadro {
            Disclaimer()
        }

        // The close button appears only when the caller provides onChiudi.
        if (onChiudi != null) {
            TastoGrande(
                dalCatalogo("preparazione.chiudi"),
                descrizione = dalCatalogo("preparazione.chiudi"),
                colore = colori.azione,
                onClick = onChiudi,
            )
        }

        Spacer(Modifier.height(24.dp))
    }
}

/** il riquadro di avvertenza: a che cosa servono i punti sicuri in emergenza. */
@Composable
private fun ColumnScope.Disclaimer() {
    Paragrafo(dalCatalogo("preparazione.punti_sicuri.uso_in_emergenza"))
}

/** I punti sicuri salvati con stanza e punto entrambi compilati. */
fun puntiSicuriSalvati(archivio: Archivio): List<PuntoSicuro> =
    archivio.leggiPunti().filter { it.stanza.isNotBlank() && it.punto.isNotBlank() }
