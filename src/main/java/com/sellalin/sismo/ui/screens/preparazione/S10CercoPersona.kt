package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/** S10 Cerco persona — i passi letti dal catalogo (cerco_persona), con le schede di conoscenza
 * e la scheda da compilare sul telefono. Se [onChiudi] non è null mostra il tasto di chiusura. */
@Composable
fun S10CercoPersona(archivio: Archivio? = null, onChiudi: (() -> Unit)? = null) {
    catalogoPronto()
    val c = LocalColoriSismo.current
    // An archive passed in is used; otherwise one kept for this composition is used.
    val memoria = archivio ?: ricordaArchivio()
    ImpalcaturaSchermata(dalCatalogo("interfaccia.schermate.S10"), Modifier, true) {
        Avviso(dalCatalogo("cerco_persona.apertura"), colore = c.allarme)
        SchedaDiConoscenza("SCH_24ORE")
        // passi may be null, and then no steps are drawn.
        val passi = letturaSicura(null) { CatalogoTesti.array("cerco_persona.passi") }
        // I passi leggibili, presi dal catalogo a runtime (niente testo a mano).
        for (i in 0 until (passi?.length() ?: 0)) {
            // Entries that are not JSON objects are skipped, but they still take up an index.
            val passo = passi?.optJSONObject(i) ?: continue
            // A missing "n" falls back to the 1-based position, so step 0 becomes 1.
            val numero = passo.optInt("n", i + 1)
            TitoloSezione("$numero. ${passo.optString("titolo")}")
            Paragrafo(passo.optString("testo"))
            // Dopo il passo 2: la scheda da compilare, salvata nell'archivio del telefono.
            if (numero == 2) SchedaSulTelefono(memoria)
        }
        SchedaDiConoscenza("SCH_DISPERSI")
        if (onChiudi != null) {
            TastoGrande(
                testo = dalCatalogo("preparazione.chiudi"),
                colore = c.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

// ---- Scheda "Sul tuo telefono" -------------------------------------------------------------
// Un campo per ogni voce del catalogo (cerco_persona.scheda_campi); ogni modifica è scritta
// subito nell'Archivio locale, il tasto salva e controlla l'esito.
@Composable
private fun SchedaSulTelefono(memoria: Archivio) {
    val campi = listaDalCatalogo("cerco_persona.scheda_campi")
    val fuoco = LocalFocusManager.current
    // The map is rebuilt from the archive whenever memoria or the field list changes. Keys depend
    // only on the field's index, so reordering the catalogue reassigns stored values to other
    // fields.
    val valori = remember(memoria, campi) {
        mutableStateMapOf<String, String>().apply {
            for (i in campi.indices) {
                val chiave = Archivio.chiaveSchedaPersona(i)
                put(chiave, memoria.leggi(chiave))
            }
        }
    }
    // Stays null until the first save, so no result is shown before it.
    var esito by remember { mutableStateOf<EsitoSalvataggio?>(null) }

    fun salva() {
        fuoco.clearFocus()
        // An immutable copy is passed, so later edits do not change what this save checked.
        esito = salvaEControlla(memoria, valori.toMap())
    }

    Riquadro {
        Avviso(dalCatalogo("preparazione.salvataggio_locale"))
        campi.forEachIndexed { i, etichetta ->
            val chiave = Archivio.chiaveSchedaPersona(i)
            CampoScritto(
                etichetta,
                valori[chiave] ?: "",
                {
                    // Every keystroke updates the screen state and the archive together, so
                    // nothing typed waits for the save button.
                    valori[chiave] = it
                    memoria.scrivi(chiave, it)
                },
                Modifier,
                { salva() },
            )
        }
        TastoSalvaArchivio(valori.toMap(), esito, { salva() })
    }
}

/** Riquadro di una scheda di conoscenza del catalogo: titolo, testo e riga della fonte.
 * Se la scheda manca nel catalogo mostra un avviso al suo posto. */
@Composable
fun SchedaDiConoscenza(id: String, modifier: Modifier = Modifier) {
    val scheda = letturaSicura(null) { CatalogoTesti.scheda(id) }
    // A missing card leaves a visible placeholder instead of an empty box.
    if (scheda == null) { Avviso("[manca nel catalogo: scheda $id]", modifier); return }
    Riquadro(modifier) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TitoloSezione(scheda.titolo)
            Paragrafo(scheda.testo)
            RigaFonte(scheda.fonte, scheda.data)
        }
    }
}
