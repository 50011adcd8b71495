/*
 * Builds the handler that publishes a draft, sharing with the screen a sending flag, the outcome
 * text, the flag that keeps the compose form open and a reload counter. When the board is not
 * configured the draft becomes a local-proof message kept in MemoriaBacheca; otherwise it goes
 * through pubblicaEsito on the IO dispatcher. A queued reply stores the author key for the new id,
 * which the renew and withdraw handlers read back with chiavePer. The form closes only on success.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Pubblica la bozza sulla bacheca. */
internal fun pubblicaBozza(
    scope: CoroutineScope,
    configurato: Boolean,
    memoria: MemoriaBacheca,
    reteDisponibile: Boolean,
    invioInCorso: MutableState<Boolean>,
    esitoOperazione: MutableState<String?>,
    mostraComposizione: MutableState<Boolean>,
    richiestaAggiornamento: MutableState<Int>,
): (BozzaMessaggio) -> Unit = { bozza ->
    pubblica(
        scope, configurato, memoria, reteDisponibile,
        invioInCorso, esitoOperazione, mostraComposizione,
        richiestaAggiornamento, bozza,
    )
}

/** Pubblica la bozza: in prova locale resta sul telefono, altrimenti va in coda di moderazione. */
private fun pubblica(
    scope: CoroutineScope,
    configurato: Boolean,
    memoria: MemoriaBacheca,
    reteDisponibile: Boolean,
    statoInvio: MutableState<Boolean>,
    statoEsito: MutableState<String?>,
    statoComposizione: MutableState<Boolean>,
    statoRichiesta: MutableState<Int>,
    bozza: BozzaMessaggio,
) {
    var invioInCorso by statoInvio
    var esitoOperazione by statoEsito
    var mostraComposizione by statoComposizione
    var richiestaAggiornamento by statoRichiesta
    scope.launch {
        invioInCorso = true
        // Clears the previous outcome so an old text is not shown while sending.
        esitoOperazione = null
        if (!configurato) {
            // Prova locale: il messaggio resta sul telefono e scade dopo 72 ore.
            val id = UUID.randomUUID().toString()
            // Creation time and expiry come from one clock read, so the expiry is exactly
            // FINESTRA_PROVA_MS later.
            val adesso = System.currentTimeMillis()
            // Blank optional fields are stored as null; a testo of three spaces, for example,
            // becomes null.
            memoria.aggiungiProvaLocale(
                MessaggioBacheca(
                    id,
                    bozza.corsia,
                    bozza.comune,
                    bozza.nome,
                    adesso,
                    adesso + MemoriaBacheca.FINESTRA_PROVA_MS,
                    bozza.testo.takeIf { it.isNotBlank() },
                    bozza.nomeCercato.takeIf { it.isNotBlank() },
                    bozza.legame.takeIf { it.isNotBlank() },
                    bozza.zona.takeIf { it.isNotBlank() },
                    bozza.contattoPubblico.takeIf { it.isNotBlank() },
                    true,
                ),
            )
            esitoOperazione = dalCatalogo("bacheca.scrittura.salvato_locale")
            mostraComposizione = false
            richiestaAggiornamento += 1
            invioInCorso = false
            return@launch
        }
        // Checked only on the configured path; the local proof needs no network.
        if (!reteDisponibile) {
            esitoOperazione = dalCatalogo("bacheca.rete.offline_scrittura")
            invioInCorso = false
            return@launch
        }
        when (val esito = withContext(Dispatchers.IO) { pubblicaEsito(bozza, memoria) }) {
            is EsitoPubblicazione.InCoda -> {
                // rinnova and ritira stop silently when chiavePer finds no key for the id, so this
                // step is what lets this phone act on the message later.
                memoria.ricordaChiave(esito.id, esito.chiaveAutore)
                esitoOperazione = esito.testoInCoda
                mostraComposizione = false
                richiestaAggiornamento += 1
            }
            is EsitoPubblicazione.Rifiutata -> esitoOperazione = esito.errore
        }
        // Reset after both outcomes; on Rifiutata the form stays open with the error shown.
        invioInCorso = false
    }
}
