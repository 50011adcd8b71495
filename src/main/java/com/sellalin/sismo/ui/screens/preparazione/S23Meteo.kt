/*
 * Shows the day's weather forecast for the user's position. A launched effect fetches the forecast
 * on the IO dispatcher whenever the coordinates change, and keeps the result and a loading flag in
 * remembered state. The scaffold body uses that state to choose among a missing-position warning,
 * a loading line, the forecast content or a not-read warning. Contenuto turns a Previsione into
 * temperature, cold, rain and wind texts, and the limits notice and attribution always close the
 * screen.
 */
package com.sellalin.sismo.ui.screens.preparazione

import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.meteo.ClienteMeteo
import com.sellalin.sismo.meteo.EsitoMeteo
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * S23 — Il meteo della giornata.
 *
 * Legge la previsione per la posizione dell'utente e mostra temperature,
 * pioggia e vento delle prossime ore.
 */
@Composable
fun S23Meteo(utente: PosizioneUtente? = null) {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current

    // Stays null until a fetch returns; null or any non-Previsione result falls through to the
    // not-read warning.
    var esito by remember { mutableStateOf<EsitoMeteo?>(null) }
    var inCorso by remember { mutableStateOf(false) }
    // Remembered so the package lookup runs once, not on every recomposition.
    val versione = remember { versioneInstallata(contesto) }

    // Keyed on latitude and longitude only, so it restarts when they change; with no user it
    // returns before setting inCorso, leaving the missing-position warning.
    LaunchedEffect(utente?.latitudine, utente?.longitudine) {
        val posizione = utente ?: return@LaunchedEffect
        inCorso = true
        esito = withContext(Dispatchers.IO) {
            ClienteMeteo.previsione(posizione.latitudine, posizione.longitudine, versione)
        }
        inCorso = false
    }

    ImpalcaturaSchermata(titolo = dalCatalogo("meteo_fuori.titolo"), scorrevole = true) {
        Paragrafo(
            dalCatalogo("meteo_fuori.istruzione")
                .replace("{ore}", ClienteMeteo.ORE_AVANTI.toString()),
        )
        // Order matters: a missing user wins over loading, and while a refetch is loading the
        // older result is hidden.
        when {
            utente == null -> Avviso(
                dalCatalogo("meteo_fuori.senza_posizione"),
            )
            inCorso -> Paragrafo(dalCatalogo("meteo_fuori.in_corso"))
            // The explicit cast is needed because a delegated var is not smart-cast by the
            // is-check.
            esito is EsitoMeteo.Previsione -> Contenuto(
                previsione = esito as EsitoMeteo.Previsione,
            )
            else -> Avviso(dalCatalogo("meteo_fuori.non_letto"))
        }

        // Limiti della previsione e attribuzione, sempre in fondo.
        Avviso(dalCatalogo("meteo_fuori.limite"))
        val attribuzione = dalCatalogo("meteo_fuori.attribuzione")
        Text(
            text = attribuzione,
            modifier = Modifier.daLeggere(attribuzione),
            style = MaterialTheme.typography.bodySmall,
            color = colori.testo.copy(alpha = 0.55f),
        )
    }
}

@Composable
private fun Contenuto(previsione: EsitoMeteo.Previsione) {
    val colori = LocalColoriSismo.current
    val ore = previsione.oreCoperte.toString()

    Riquadro(colore = colori.testo) {
        val min = previsione.temperaturaMinima
        val max = previsione.temperaturaMassima
        // The temperature title and cold note appear only when both extremes are known; gradi
        // truncates, so 7.9 prints as 7.
        if (min != null && max != null) {
            TitoloSezione(
                dalCatalogo("meteo_fuori.temperature")
                    .replace("{min}", min.gradi())
                    .replace("{max}", max.gradi()),
            )
            // A minimum of 12.0 or 11.9 adds the cold note; 12.1 does not.
            if (min <= GRADI_DA_DIRE) {
                Paragrafo(
                    dalCatalogo("meteo_fuori.freddo")
                        .replace("{min}", min.gradi()),
                )
            }
        }
        Paragrafo(
            if (previsione.pioggiaPrevista) {
                // Locale.ITALY gives a decimal comma, so 2.0 mm shows as 2,0.
                dalCatalogo("meteo_fuori.pioggia_si")
                    .replace("{mm}", "%.1f".format(Locale.ITALY, previsione.millimetriDiPioggia))
                    .replace("{ore}", ore)
            } else {
                dalCatalogo("meteo_fuori.pioggia_no")
                    .replace("{ore}", ore)
            },
        )
    }

    if (previsione.ventoDaDire) {
        // A null maximum wind shows as 0, and toInt truncates, so 49.9 km/h shows 49.
        Avviso(
            dalCatalogo("meteo_fuori.vento_forte")
                .replace("{kmh}", (previsione.ventoMassimoKmh ?: 0.0).toInt().toString()),
            colore = colori.attenzione,
        )
    }
}

/** Gradi interi, senza decimali. */
private fun Double.gradi(): String = toInt().toString()

/** Soglia in gradi: con una minima pari o inferiore si aggiunge la nota sul freddo. */
private const val GRADI_DA_DIRE = 12

/** Versione installata dell'app, o "?" se non leggibile. */
private fun versioneInstallata(contesto: Context): String =
    try {
        // Any exception or a null versionName yields "?".
        @Suppress("DEPRECATION")
        contesto.packageManager.getPackageInfo(contesto.packageName, 0).versionName ?: "?"
    } catch (_: Exception) {
        "?"
    }
