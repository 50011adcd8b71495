/*
 * Builds the tap handler that puts or removes this device's like on a board message, sharing three
 * Compose states with the screen: the id of the busy message, the last outcome text and a counter
 * bumped to ask for a reload. Local-proof messages are toggled in MemoriaBacheca only; others go
 * through miPiaceEsito on the IO dispatcher, and the local like record is then aligned with the
 * server's reply.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Mette o toglie il proprio "mi piace" a un messaggio della bacheca. */
internal fun miPiaceMessaggio(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    reteDisponibile: Boolean,
    azioneInCorsoId: MutableState<String?>,
    esitoOperazione: MutableState<String?>,
    richiestaAggiornamento: MutableState<Int>,
): (MessaggioBacheca) -> Unit = { messaggio ->
    miPiace(
        scope, memoria, reteDisponibile, azioneInCorsoId,
        esitoOperazione, richiestaAggiornamento, messaggio,
    )
}

/** Mette o toglie il "mi piace": la prova locale sul telefono, gli altri in rete. */
private fun miPiace(
    scope: CoroutineScope,
    memoria: MemoriaBacheca,
    reteDisponibile: Boolean,
    statoAzione: MutableState<String?>,
    statoEsito: MutableState<String?>,
    statoRichiesta: MutableState<Int>,
    messaggio: MessaggioBacheca,
) {
    // The delegates write straight into the shared MutableState objects, so assignments inside the
    // coroutine reach the screen that owns them.
    var azioneInCorsoId by statoAzione
    var esitoOperazione by statoEsito
    var richiestaAggiornamento by statoRichiesta
    scope.launch {
        // Set before any work so the screen knows which message is busy; every exit below puts it
        // back to null.
        azioneInCorsoId = messaggio.id
        if (messaggio.provaLocale) {
            val nuovoTotale = memoria.alternaMiPiaceProvaLocale(messaggio.id)
            // A new total of 1 gives the done text, 0 the removed text.
            esitoOperazione = dalCatalogo(if (nuovoTotale > 0) "bacheca.mi_piace.fatto" else "bacheca.mi_piace.tolto")
            richiestaAggiornamento += 1
            azioneInCorsoId = null
            return@launch
        }
        // reteDisponibile is the value captured when the handler was built, not a live check.
        if (!reteDisponibile) {
            esitoOperazione = dalCatalogo("bacheca.rete.offline_scrittura")
            azioneInCorsoId = null
            return@launch
        }
        // The local record picks the direction: true makes miPiaceEsito withdraw, false makes it
        // add.
        val haMessoMiPiace = memoria.haMessoMiPiace(messaggio.id)
        when (val esito = withContext(Dispatchers.IO) { miPiaceEsito(haMessoMiPiace, messaggio, memoria) }) {
            is EsitoMiPiace.Ok -> {
                // The reply's daQuestoDispositivo decides which local record is kept, so the next
                // tap goes the right way.
                if (esito.daQuestoDispositivo) memoria.segnaMiPiace(messaggio.id)
                else memoria.togliMiPiace(messaggio.id)
                esitoOperazione = dalCatalogo(if (esito.daQuestoDispositivo) "bacheca.mi_piace.fatto" else "bacheca.mi_piace.tolto")
                richiestaAggiornamento += 1
            }
            is EsitoMiPiace.Errore -> esitoOperazione = esito.messaggio
        }
        // Reached after both outcomes; an error only shows its text and asks for no reload.
        azioneInCorsoId = null
    }
}
