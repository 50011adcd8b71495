/*
 * Shows how old the user's location fix is, read from LocalPosizione: unknown, the formatted time
 * of a last-known fix, or the whole minutes elapsed. A coroutine bumps the clock every thirty
 * seconds, so the minute count advances without new location data.
 */
package com.sellalin.sismo.ui.common

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.sellalin.sismo.nav.LocalPosizione
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Da quanto tempo è stata rilevata la posizione dell'utente, in parole.
 * La riga si aggiorna da sola ogni trenta secondi.
 */
@Composable
fun EtaPosizione(modifier: Modifier = Modifier) {
    val utente = LocalPosizione.current
    var ora by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on utente, so a new location cancels the ticker and starts a fresh one. The loop stops
    // only when the composable leaves composition.
    LaunchedEffect(utente) {
        while (true) {
            delay(30_000)
            ora = System.currentTimeMillis()
        }
    }
    val testo = when {
        utente == null -> t("interfaccia.posizione.sconosciuta")
        utente.eUltimaNota -> t("interfaccia.posizione.ultima_nota")
            .replace("{quando}", SimpleDateFormat("d/M HH:mm", Locale.ITALY).format(Date(utente.rilevataMs)))
        else -> {
            // Integer division truncates: a fix 150 000 ms old gives 2 minutes, while one 59 000
            // ms old gives 0 and shows the "now" text.
            val minuti = ((ora - utente.rilevataMs) / 60_000L).toInt()
            if (minuti < 1) t("interfaccia.posizione.eta_adesso")
            else t("interfaccia.posizione.eta_minuti").replace("{minuti}", minuti.toString())
        }
    }
    Text(
        text = testo,
        style = MaterialTheme.typography.bodyMedium,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.semantics { contentDescription = testo },
    )
}
