package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * S14 — Kit di emergenza.
 *
 * I dati escono da `preparazione.kit.voci` del catalogo (id/nome/scadenza).
 * La spunta e la data di scadenza si salvano con [Archivio]; una scadenza
 * mancante o passata viene segnalata.
 */
@Composable
fun S14Kit(
    archivio: Archivio? = null,
    onChiudi: (() -> Unit)? = null,
) {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    // A passed-in archive takes precedence over the remembered one.
    val memoria = archivio ?: ricordaArchivio()
    // Le voci stanno nel catalogo: se dovessero mancare la lista resta vuota.
    val voci = remember { leggiVociKit() }

    ImpalcaturaSchermata(dalCatalogo("interfaccia.schermate.S14"), scorrevole = true) {
        Paragrafo(dalCatalogo("preparazione.kit.istruzione"))
        Avviso(dalCatalogo("preparazione.salvataggio_locale"))
        Avviso(dalCatalogo("preparazione.kit.elenco_incompleto"), colore = colori.attenzione)
        voci.forEach { voce -> VoceDelKit(voce, memoria) }
        Riquadro {
            Paragrafo(dalCatalogo("preparazione.kit.promemoria"))
        }
        if (onChiudi != null)
            TastoGrande(
                dalCatalogo("preparazione.chiudi"),
                colore = colori.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
            )
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Le voci del kit dal catalogo: se la sezione mancasse
 * si resta a lista vuota invece di abbattere la scheda.
 */
private fun leggiVociKit(): List<VoceKit> {
    val lista = letturaSicura<org.json.JSONArray?>(null) { CatalogoTesti.array("preparazione.kit.voci") }
        ?: return emptyList()
    val voci = mutableListOf<VoceKit>()
    for (i in 0 until lista.length()) {
        // Entries that are not JSON objects are skipped rather than aborting the whole list.
        val oggetto = lista.optJSONObject(i) ?: continue
        // A missing "scadenza" flag means false, so that item gets no date field.
        voci.add(
            VoceKit(
                id = oggetto.optString("id"),
                nome = oggetto.optString("nome"),
                scadenza = oggetto.optBoolean("scadenza", false),
            ),
        )
    }
    return voci
}

/**
 * Una voce del kit con spunta e, se la voce scade, la scadenza in GG/MM/AAAA.
 * La scadenza è il dato della voce stessa, salvato col suo id.
 */
@Composable
private fun VoceDelKit(voce: VoceKit, memoria: Archivio) {
    val chiaveSegno = Archivio.chiaveKitSegno(voce.id)
    val chiaveData = Archivio.chiaveKitScadenza(voce.id)
    // Keying remember on the storage key reloads the saved value whenever the item's id changes,
    // instead of keeping another item's state.
    var segnata by remember(chiaveSegno) { mutableStateOf(memoria.leggiSegno(chiaveSegno)) }
    var dataScadenza by remember(chiaveData) { mutableStateOf(memoria.leggi(chiaveData)) }

    Riquadro {
        // The on-screen state is updated before writing, so the tick follows the tap without
        // waiting on the archive.
        Casella(
            etichetta = voce.nome,
            selezionato = segnata,
            onCambia = { nuovoStato: Boolean -> segnata = nuovoStato; memoria.scriviSegno(chiaveSegno, nuovoStato) },
        )
        if (voce.scadenza) {
            CampoScritto(
                etichetta = dalCatalogo("preparazione.kit.campo_scadenza"),
                valore = dataScadenza,
                onCambia = { nuova: String -> dataScadenza = nuova; memoria.scrivi(chiaveData, nuova) },
            )
            when (statoScadenza(dataScadenza)) {
                // Una scadenza mancante va segnalata.
                StatoScadenza.SENZA_DATA -> Avviso(dalCatalogo("preparazione.kit.senza_data"))
                StatoScadenza.PASSATA -> Avviso(dalCatalogo("preparazione.kit.scaduto"), colore = LocalColoriSismo.current.allarme)
                StatoScadenza.FUTURA -> Unit
            }
        }
    }
}

/**
 * Giudica una scadenza scritta a mano in formato GG/MM/AAAA. Una data che esiste
 * in calendario (31/02 no) e già passata porta l'avviso; una data vuota o illeggibile
 * resta senza data.
 */
fun statoScadenza(testo: String, adessoMs: Long = System.currentTimeMillis()): StatoScadenza {
    val pulito = testo.trim()
    if (pulito.isEmpty()) return StatoScadenza.SENZA_DATA
    // Strict parsing rejects impossible dates such as 31/02. In lenient mode they would roll over
    // into the next month and be judged as real dates.
    val formato = java.text.SimpleDateFormat("dd/MM/yyyy", java.util.Locale.ITALY).apply { isLenient = false }
    val data = try {
        formato.parse(pulito)
    } catch (_: Throwable) {
        // Any parse failure is treated like an empty field, so unreadable text shows the
        // missing-date notice rather than the expired one.
        null
    } ?: return StatoScadenza.SENZA_DATA
    // The parsed date is midnight at the start of that day in the device's time zone, so by 09:00
    // on the written day itself the item already counts as expired.
    return if (data.time < adessoMs) StatoScadenza.PASSATA else StatoScadenza.FUTURA
}
