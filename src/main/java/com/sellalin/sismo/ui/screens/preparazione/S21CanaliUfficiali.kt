/*
 * Shows a scrollable screen of official channels read from the text catalog, each in a box with
 * its ente, page title, optional note, verification date and a button that opens its url. The
 * channel list is built once by leggiCanali. The button's result sets the shared avviso state,
 * which shows a warning below the list. A close button appears only when onChiudi is given.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.Azioni
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * S21 - Canali ufficiali. I contenuti vengono dal catalogo: per ogni canale
 * mostra ente, titolo della pagina, eventuale nota e data di verifica, con un
 * tasto per aprirne l'indirizzo.
 */
@Composable
fun S21CanaliUfficiali(onChiudi: (() -> Unit)? = null) {
    catalogoPronto()
    val c = LocalColoriSismo.current
    val contesto = LocalContext.current
    // remember has no keys, so the list is read once and kept across recompositions; catalog
    // changes appear only when the screen is composed again from scratch.
    val canali = remember { leggiCanali() }
    // Stays null while nothing has failed; a failed open sets the message, and a later successful
    // open clears it.
    var avviso by remember { mutableStateOf<String?>(null) }

    ImpalcaturaSchermata(dalCatalogo("interfaccia.schermate.S21"), scorrevole = true) {
        Paragrafo(dalCatalogo("canali_ufficiali.istruzione"))

        // Reached when the catalog array is absent or has no object entries, showing the empty
        // notice in the alarm colour instead of any box.
        if (canali.isEmpty()) {
            Avviso(dalCatalogo("canali_ufficiali.nota_vuoto"), colore = c.allarme)
        } else {
            canali.forEach { canale ->
                Riquadro {
                    TitoloSezione(canale.ente)
                    Paragrafo(canale.titoloPagina)
                    // optString returns an empty string for a missing key, so a channel without
                    // "nota" skips this paragraph.
                    if (canale.nota.isNotEmpty()) {
                        Paragrafo(canale.nota)
                    }
                    // The date is shown exactly as stored, after the label and one space.
                    Paragrafo(t("preparazione.canali_ufficiali_vista.verificato_il") + " " + canale.verificatoIl)
                    TastoGrande(
                        testo = t("preparazione.canali_ufficiali_vista.apri_sito"),
                        colore = c.azione,
                        descrizione = canale.ente + ". " + t("preparazione.canali_ufficiali_vista.apri_sito"),
                        onClick = {
                            avviso = if (Azioni.apriUrl(contesto, canale.url)) null
                            else t("preparazione.canali_ufficiali_vista.non_riesco")
                        }
                    )
                }
            }
        }

        // One warning serves every channel, so it shows the same text whichever button failed.
        avviso?.let { Avviso(it, colore = c.attenzione) }
        onChiudi?.let {
            TastoGrande(
                dalCatalogo("preparazione.chiudi"),
                colore = c.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = it
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Legge l'elenco dei canali dal catalogo, ignorando le voci che non sono oggetti. */
private fun leggiCanali(): List<CanaleUfficiale> {
    // A null result ends the read with an empty list, which the screen shows as the empty notice.
    val elenco = letturaSicura(null) { CatalogoTesti.array("canali_ufficiali.elenco") } ?: return emptyList()
    // Entries that are not JSON objects are dropped. For example, an array of three items with one
    // plain string yields two channels. Missing fields become empty strings.
    return (0 until elenco.length()).mapNotNull { indice ->
        elenco.optJSONObject(indice)?.let { voce ->
            CanaleUfficiale(
                voce.optString("id"),
                voce.optString("ente"),
                voce.optString("titolo_pagina"),
                voce.optString("url"),
                voce.optString("verificato_il"),
                voce.optString("nota")
            )
        }
    }
}
