/*
 * Composable screen that confirms a seismic event: it draws nothing until the text catalog is
 * ready, then shows the local level or a fallback explanation, a source label with a timestamp,
 * and, given an event, its magnitude, place and distance from the user. Every input is optional,
 * so each section appears only when its data exists.
 */
package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.runtime.Composable
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.ui.common.EtichettaFonte
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.util.Locale
import kotlin.math.roundToInt

// S1: conferma dell'evento, con il livello locale, la fonte e la distanza.
@Composable
fun S1Evento(
    sismico: EventoSismico? = null,
    locale: LivelloLocale? = null,
    utente: PosizioneUtente? = null,
) {
    // Returning early leaves the screen empty instead of drawing it without catalog texts.
    if (!catalogoPronto()) return
    val c = LocalColoriSismo.current
    val fonte = locale?.qualita ?: QualitaFonte.IGNOTO
    ImpalcaturaSchermata(titolo = "", scorrevole = true) {
        // A level counts as known only when eNoto holds and its quality isn't IGNOTO; levels from
        // 3 up get the alarm colour.
        if (locale != null && locale.eNoto() && locale.qualita != QualitaFonte.IGNOTO) {
            // Livello noto: nome, significato dal catalogo e spiegazione.
            TitoloAzione(
                locale.nome,
                colore = if (locale.n >= 3) c.allarme else c.testo,
            )
            val significato = CatalogoTesti.livello(locale.n)?.significato
            if (significato != null) RigaGrande(significato)
            locale.spiegazione.takeIf { it.isNotBlank() }?.let { RigaMedia(it) }
        } else {
            // Altrimenti la spiegazione disponibile o quella della qualita' ignota.
            (locale?.spiegazione?.takeIf { it.isNotBlank() } ?: spiegazioneQualita(QualitaFonte.IGNOTO))
                ?.let { TitoloAzione(it, colore = c.testo) }
        }
        // Ora del calcolo locale o, in mancanza, ora di origine dell'evento.
        EtichettaFonte(fonte, locale?.calcolatoMs ?: sismico?.oraOrigineMs)
        if (sismico != null) {
            // A blank magnitude type falls back to "M".
            val tipo = sismico.tipoMagnitudo.ifBlank { "M" }
            // The Italian locale uses a decimal comma, so magnitude 4.0 prints as "4,0".
            RigaGrande("$tipo ${"%.1f".format(Locale.ITALY, sismico.magnitudo)}  ${sismico.luogo}")
            if (utente != null) {
                val km = distanzaKm(
                    utente.latitudine, utente.longitudine,
                    sismico.latitudine, sismico.longitudine,
                ).roundToInt()
                // Without the interface label, the line shows only the rounded kilometres, such as
                // "12 km".
                RigaGrande(etichettaInterfaccia("etichetta_distanza")?.let { "$km km $it" } ?: "$km km")
            }
        }
    }
}
