/*
 * Builds the handler that withdraws a message, sharing the busy id, outcome text and reload
 * counter with the screen. Local-proof messages are removed from MemoriaBacheca; others go through
 * ritiraEsito on the IO dispatcher with the author key saved at publication, and that key is
 * dropped once the withdraw succeeds.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Ritira un messaggio dalla bacheca. */
internal fun ritiraMessaggio(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    azioneInCorsoId: MutableState<String?>,
    esitoOperazione: MutableState<String?>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    ritira(
        scope, memoria, azioneInCorsoId, esitoOperazione,
        richiestaAggiornamento, messaggio,
    )
}

/** Ritira il messaggio: la prova locale dal telefono, gli altri in rete con la chiave di autore. */
private fun ritira(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    statoAzione: MutableState<String?>,
    statoEsito: MutableState<String?>,
    statoRichiesta: MutableState<Int>,
    messaggio: MessaggioBacheca,
) {
    var azioneInCorsoId by statoAzione
    var esitoOperazione by statoEsito
    var richiestaAggiornamento by statoRichiesta
    scope.launch {
        // Marks the message busy; every exit below sets it back to null.
        azioneInCorsoId = messaggio.id
        if (messaggio.provaLocale) {
            memoria.ritiraProvaLocale(messaggio.id)
            esitoOperazione = dalCatalogo("bacheca.scadenza.ritirato")
            richiestaAggiornamento += 1
            azioneInCorsoId = null
            return@launch
        }
        // Without a stored key for this id the action ends with no text and no reload.
        val chiaveAutore = memoria.chiavePer(messaggio.id)
        if (chiaveAutore == null) {
            azioneInCorsoId = null
            return@launch
        }
        when (val esito = withContext(Dispatchers.IO) { ritiraEsito(messaggio, chiaveAutore) }) {
            EsitoAzione.Ok -> {
                // The key is dropped only after success; on error it is kept, so the withdraw can
                // be tried again.
                memoria.dimenticaChiave(messaggio.id)
                esitoOperazione = dalCatalogo("bacheca.scadenza.ritirato")
                richiestaAggiornamento += 1
            }
            is EsitoAzione.Errore -> esitoOperazione = esito.messaggio
        }
        azioneInCorsoId = null
    }
}
