/*
 * Builds the handler that extends a message's expiry, sharing the busy id, outcome text and reload
 * counter with the screen. Local-proof messages are renewed in MemoriaBacheca; others go through
 * rinnovaEsito on the IO dispatcher with the author key saved at publication.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Rinnova un messaggio della bacheca. */
internal fun rinnovaMessaggio(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    azioneInCorsoId: MutableState<String?>,
    esitoOperazione: MutableState<String?>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    rinnova(
        scope, memoria, azioneInCorsoId, esitoOperazione,
        richiestaAggiornamento, messaggio,
    )
}

/** Rinnova il messaggio: la prova locale sul telefono, gli altri in rete con la chiave di autore. */
private fun rinnova(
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
            memoria.rinnovaProvaLocale(messaggio.id)
            esitoOperazione = dalCatalogo("bacheca.scadenza.rinnovato")
            richiestaAggiornamento += 1
            azioneInCorsoId = null
            return@launch
        }
        // Only ids with a stored key can be renewed; without one the action ends with no text and
        // no reload.
        val chiaveAutore = memoria.chiavePer(messaggio.id)
        if (chiaveAutore == null) {
            azioneInCorsoId = null
            return@launch
        }
        // No network check runs here, unlike the like and publish handlers.
        when (val esito = withContext(Dispatchers.IO) { rinnovaEsito(messaggio, chiaveAutore) }) {
            EsitoAzione.Ok -> {
                esitoOperazione = dalCatalogo("bacheca.scadenza.rinnovato")
                // Only success asks for a reload; an error shows its text only.
                richiestaAggiornamento += 1
            }
            is EsitoAzione.Errore -> esitoOperazione = esito.messaggio
        }
        azioneInCorsoId = null
    }
}
