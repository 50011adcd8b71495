/*
 * Keeps a stack of route strings for screen navigation and draws the screen for whichever route is
 * on top. Navigatore holds the stack in Compose snapshot state, so composables that read corrente
 * or profondita recompose when it changes. The root creates it with ricordaNavigatore and provides
 * it through LocalNavigatore, and screens read it back to push routes. RenderizzaRotta maps each
 * known route to its screen and sends any other string to Segnaposto. The peace-time menu builds
 * one button per entry of Rotte.inTempoDiPace, each with an optional icon and colored label.
 */
package com.sellalin.sismo.nav

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.DirectionsRun
import androidx.compose.material.icons.filled.Backpack
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.assistente.SchermataChiedi
import com.sellalin.sismo.bacheca.SchermataBacheca
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.gestore.SchermataComunicazioniGestore
import com.sellalin.sismo.iscrizione.SchermataConsensoAvvisi
import com.sellalin.sismo.simulazione.RisultatoSimulazione
import com.sellalin.sismo.simulazione.ScenarioSimulato
import com.sellalin.sismo.simulazione.SchermataSimulazione
import com.sellalin.sismo.simulazione.Simulazione
import com.sellalin.sismo.ui.common.DaLeggere
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.screens.emergenza.S1Evento
import com.sellalin.sismo.ui.screens.emergenza.S2CheFaccio
import com.sellalin.sismo.ui.screens.emergenza.S3StoTremando
import com.sellalin.sismo.ui.screens.emergenza.S4Feriti
import com.sellalin.sismo.ui.screens.emergenza.S5Intrappolato
import com.sellalin.sismo.ui.screens.emergenza.S6GasFuoco
import com.sellalin.sismo.ui.screens.emergenza.S7DoveVado
import com.sellalin.sismo.ui.screens.emergenza.S8Costa
import com.sellalin.sismo.ui.screens.emergenza.S9Polvere
import com.sellalin.sismo.ui.screens.preparazione.S10CercoPersona
import com.sellalin.sismo.ui.screens.preparazione.S11AltreScosse
import com.sellalin.sismo.ui.screens.preparazione.S12Comunicazioni
import com.sellalin.sismo.ui.screens.preparazione.S13PuntiSicuri
import com.sellalin.sismo.ui.screens.preparazione.S14Kit
import com.sellalin.sismo.ui.screens.preparazione.S15PianoFamiglia
import com.sellalin.sismo.ui.screens.preparazione.S16AreeComune
import com.sellalin.sismo.ui.screens.preparazione.S17DoveAbito
import com.sellalin.sismo.ui.screens.preparazione.S18Impara
import com.sellalin.sismo.ui.screens.preparazione.S19CheNonSappiamo
import com.sellalin.sismo.ui.screens.preparazione.S20ProvaGenerale
import com.sellalin.sismo.ui.screens.preparazione.S21CanaliUfficiali
import com.sellalin.sismo.ui.screens.preparazione.S22ScosseQui
import com.sellalin.sismo.ui.screens.preparazione.S23Meteo
import com.sellalin.sismo.ui.screens.preparazione.S24Avvertenze
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * The stack is never empty: it starts with radice, indietro keeps the last entry, and ripartiDa
 * clears and then adds. So corrente's last() cannot throw.
 */
class Navigatore(radice: String) {

    /**
     * A snapshot-state list, so every push and pop recomposes whoever reads corrente or
     * profondita.
     */
    private val pila = mutableStateListOf(radice)

    val corrente: String
        get() = pila.last()

    val profondita: Int
        get() = pila.size

    /**
     * Skips the push only when rotta is already on top. With [PACE, S2], vai("S2") does nothing,
     * vai("S4") gives [PACE, S2, S4], and vai("S2") after that gives [PACE, S2, S4, S2].
     */
    fun vai(rotta: String) {
        if (pila.last() != rotta) pila.add(rotta)
    }

    /**
     * Returns false and leaves the stack unchanged when only one entry is left. Otherwise it pops
     * the top and returns true.
     */
    fun indietro(): Boolean {
        if (pila.size <= 1) return false
        pila.removeAt(pila.lastIndex)
        return true
    }

    /** Dimentica gli schermi precedenti e si ferma su [rotta]. */
    fun ripartiDa(rotta: String) {
        pila.clear()
        pila.add(rotta)
    }

    /**
     * Searches the whole stack, not just the top.
     */
    fun contiene(rotta: String): Boolean = rotta in pila

    /** Torna indietro fin sopra [rotta]. Se non c'è, la accoda sopra la corrente. */
    fun tornaA(rotta: String) {
        // lastIndexOf picks the highest copy of rotta, so only the entries above it are removed.
        // With [PACE, S2, S4, S7], tornaA("S2") leaves [PACE, S2]. With a route that is not
        // present, it behaves like vai.
        val posizione = pila.lastIndexOf(rotta)
        if (posizione < 0) {
            vai(rotta)
        } else {
            while (pila.lastIndex > posizione) pila.removeAt(pila.lastIndex)
        }
    }
}

/**
 * La posizione dell'utente, se disponibile; null altrimenti.
 */
val LocalPosizione = compositionLocalOf<PosizioneUtente?> { null }

/**
 * Il navigatore corrente: deve fornirlo la radice con un CompositionLocalProvider.
 */
val LocalNavigatore = compositionLocalOf<Navigatore> {
    // error() throws IllegalStateException, so reading LocalNavigatore outside the provider fails
    // at once instead of returning a default navigator.
    error("Navigatore non fornito: manca il CompositionLocalProvider della radice")
}

/**
 * Keyed on radice: a different root route creates a new Navigatore with a fresh stack, and the
 * same root keeps the existing one across recompositions.
 */
@Composable
fun ricordaNavigatore(radice: String): Navigatore = remember(radice) { Navigatore(radice) }

@Composable
fun RenderizzaRotta(rotta: String) {
    // Any string not matched below, including a typo, falls through to Segnaposto instead of
    // failing.
    when (rotta) {
        // Fase emergenza
        "S1" -> S1Evento(
            sismico = Simulazione.eventoDaMostrare(),
            locale = Simulazione.livelloDaMostrare(),
            utente = LocalPosizione.current
        )
        "S2" -> {
            // The callback is rebuilt only when a different navigator is provided, so S2 gets a
            // stable onNavigare.
            val nav = LocalNavigatore.current
            // The event, level and context come from Simulazione on each recomposition, so during
            // a simulation these screens show the simulated values.
            S2CheFaccio(
                livello = Simulazione.livelloDaMostrare(),
                contesto = Simulazione.contestoDaMostrare(),
                onNavigare = remember(nav) { { destinazione: String -> nav.vai(destinazione) } }
            )
        }
        "S3" -> S3StoTremando()
        "S4" -> S4Feriti(livello = Simulazione.livelloDaMostrare())
        "S5" -> S5Intrappolato()
        "S6" -> S6GasFuoco()
        "S7" -> S7DoveVado(LocalPosizione.current, Simulazione.eventoDaMostrare())
        "S8" -> S8Costa()
        "S9" -> S9Polvere()
        // Fase preparazione
        "S10" -> S10CercoPersona()
        "S11" -> S11AltreScosse()
        "S12" -> S12Comunicazioni()
        "S13" -> S13PuntiSicuri()
        "S14" -> S14Kit()
        "S15" -> S15PianoFamiglia()
        "S16" -> S16AreeComune(
            utente = LocalPosizione.current,
            sismico = Simulazione.eventoDaMostrare()
        )
        "S17" -> S17DoveAbito()
        "S18" -> S18Impara()
        "S19" -> S19CheNonSappiamo()
        "S20" -> S20ProvaGenerale()
        "S21" -> S21CanaliUfficiali()
        "S22" -> S22ScosseQui(LocalPosizione.current)
        "S23" -> S23Meteo(LocalPosizione.current)
        "GESTORE" -> SchermataComunicazioniGestore()
        // Tempo di pace
        "PACE" -> SchermataTempoDiPace()
        "BACHECA" -> SchermataBacheca()
        "CHIEDI" -> {
            // Both arguments are computed on every recomposition. faseAcuta becomes true once S2
            // is anywhere in the stack, and msDallEvento is null when there is no event to show.
            // For example, an event with oraOrigineMs 1000 ms before now gives 1000.
            val nav = LocalNavigatore.current
            SchermataChiedi(
                // Fase acuta se sotto c'e' una rotta d'emergenza, come per la cornice (S2 nella pila).
                faseAcuta = nav.contiene("S2"),
                // Il tempo dall'evento mostrato (quello della prova durante una simulazione).
                msDallEvento = Simulazione.eventoDaMostrare()
                    ?.let { System.currentTimeMillis() - it.oraOrigineMs },
                onRotta = remember(nav) { { destinazione: String -> nav.vai(destinazione) } }
            )
        }
        "SIMULAZIONE" -> {
            // Same remember(nav) pattern as S2, so the start callback stays the same object while
            // the navigator is unchanged.
            val nav = LocalNavigatore.current
            SchermataSimulazione(
                onAvvia = remember(nav) { { scenario: ScenarioSimulato, risultato: RisultatoSimulazione ->
                    Simulazione.avvia(scenario, risultato, nav.profondita)
                    // Runs after avvia, so avvia receives the depth before S2 is pushed. From
                    // [PACE, SIMULAZIONE], avvia gets 2 and the stack then becomes [PACE,
                    // SIMULAZIONE, S2].
                    nav.vai("S2")
                } }
            )
        }
        "AVVISI" -> SchermataConsensoAvvisi()
        "CHI_E" -> SchermataChiE()
        "AVVERTENZE" -> S24Avvertenze()
        else -> Segnaposto(rotta)
    }
}

@Composable
fun Segnaposto(rotta: String) {
    // Schermata non ancora scritta: va comunque nominata e letta.
    val nome = Rotte.nome(rotta)
    // Passes the same placeholder text to the read-aloud helper and to the visible paragraph, with
    // the title taken from Rotte.nome.
    DaLeggere(nome, t("interfaccia.segnaposto.testo"))
    ImpalcaturaSchermata(titolo = nome, scorrevole = true) {
        Paragrafo(t("interfaccia.segnaposto.testo"))
    }
}

/**
 * Il segno accanto a ogni tasto delle voci; chi non ha un segno resta puro testo.
 */
private fun segnoDellaVoce(rotta: String): ImageVector? = when (rotta) {
    "AVVERTENZE" -> Icons.Filled.Gavel
    "S2" -> Icons.AutoMirrored.Filled.DirectionsRun
    "BACHECA" -> Icons.Filled.Forum
    "GESTORE" -> Icons.Filled.Campaign
    "SIMULAZIONE" -> Icons.Filled.Science
    "AVVISI" -> Icons.Filled.NotificationsActive
    // fase preparazione
    "S13" -> Icons.Filled.Home
    "S14" -> Icons.Filled.Backpack
    "S15" -> Icons.Filled.Groups
    "S16" -> Icons.Filled.Map
    "S17" -> Icons.Filled.LocationOn
    "S18" -> Icons.Filled.School
    "S19" -> Icons.Filled.Info
    "S20" -> Icons.Filled.PlayCircle
    "S21" -> Icons.Filled.Verified
    "S22" -> Icons.Filled.Timeline
    "S23" -> Icons.Filled.Cloud
    else -> null
}

/**
 * Le lettere della parola "hope" di una voce si colorano una per una; il resto
 * della voce resta nel colore dato. Null se la voce non la porta.
 */
@Composable
private fun conHopeColorato(nome: String): ((Color) -> AnnotatedString)? {
    // The match ignores case, so "Hope" and "HOPE" also qualify. Only the first occurrence is
    // colored.
    val inizio = nome.indexOf("hope", ignoreCase = true)
    if (inizio < 0) return null
    // Remembers a function of the base color instead of a finished string, so the caller picks the
    // color for the rest of the label. For "Ask hope now" (inizio 4), "Ask " and " now" take the
    // given color, "h" and "o" share one fixed color, and "p" and "e" get one each.
    return remember(nome, inizio) {
        { colore: Color ->
            buildAnnotatedString {
                withStyle(SpanStyle(color = colore)) { append(nome.substring(0, inizio)) }
                withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(nome.substring(inizio, inizio + 1)) }
                withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(nome.substring(inizio + 1, inizio + 2)) }
                withStyle(SpanStyle(color = Color(0xFF0B4FA6))) { append(nome.substring(inizio + 2, inizio + 3)) }
                withStyle(SpanStyle(color = Color(0xFF2FA3A0))) { append(nome.substring(inizio + 3, inizio + 4)) }
                withStyle(SpanStyle(color = colore)) { append(nome.substring(inizio + 4)) }
            }
        }
    }
}

/** Nella firma, le lettere H, O, P, E di "PARTHENOPE" si colorano; il resto resta spento. */
private fun firmaColorata(firma: String, spento: Color): AnnotatedString {
    // The search is case-sensitive, unlike conHopeColorato. Without a match, the whole signature
    // is drawn in the dim color.
    val inizio = firma.indexOf("PARTHENOPE")
    if (inizio < 0) return buildAnnotatedString { withStyle(SpanStyle(color = spento)) { append(firma) } }
    return buildAnnotatedString {
        // Offsets count from the start of the match. For "AB PARTHENOPE" (inizio 3), "AB PART" is
        // dim, H is colored, "EN" is dim, O, P and E are colored, and the rest is empty.
        withStyle(SpanStyle(color = spento)) { append(firma.substring(0, inizio + 4)) }  // ...PART
        withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(firma.substring(inizio + 4, inizio + 5)) }   // H
        withStyle(SpanStyle(color = spento)) { append(firma.substring(inizio + 5, inizio + 7)) }     // EN
        withStyle(SpanStyle(color = Color(0xFF7A3E9D))) { append(firma.substring(inizio + 7, inizio + 8)) }   // O
        withStyle(SpanStyle(color = Color(0xFF0B4FA6))) { append(firma.substring(inizio + 8, inizio + 9)) }   // P
        withStyle(SpanStyle(color = Color(0xFF2FA3A0))) { append(firma.substring(inizio + 9, inizio + 10)) }   // E
        withStyle(SpanStyle(color = spento)) { append(firma.substring(inizio + 10)) }               // resto
    }
}

/**
 * Schermata "Chi è": testo di presentazione e, in fondo, la firma colorata.
 */
@Composable
fun SchermataChiE() {
    // Only colori.testo is used here, dimmed to 55% alpha for the signature.
    val colori = LocalColoriSismo.current
    ImpalcaturaSchermata(titolo = t("interfaccia.schermate.CHI_E"), scorrevole = true) {
        Paragrafo(t("interfaccia.chi_e_testo"))
        Spacer(Modifier.height(16.dp))
        // La firma, col colore del testo attenuato.
        Text(
            text = firmaColorata(t("interfaccia.copyright"),
                colori.testo.copy(alpha = 0.55f)),
            modifier = Modifier.daLeggere(t("interfaccia.copyright")),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Il tempo di pace: un tasto grande per ogni voce di Rotte.inTempoDiPace,
 * col suo segno accanto.
 */
@Composable
fun SchermataTempoDiPace() {
    // The colors and navigator are read once, outside the loop, and shared by every button.
    val colori = LocalColoriSismo.current
    val navigatore = LocalNavigatore.current
    DaLeggere(t("interfaccia.pace.titolo"), t("interfaccia.pace.sottotitolo"))
    ImpalcaturaSchermata(titolo = t("interfaccia.pace.titolo"), scorrevole = true) {
        Paragrafo(t("interfaccia.pace.sottotitolo"))
        // The buttons follow the list's order. Routes without an icon get null and show text only.
        for (rotta in Rotte.inTempoDiPace) {
            // The label passes through conHopeColorato, which returns null unless the name
            // contains "hope". The click lambda is remembered per navigator and route, so each
            // button keeps a stable onClick.
            TastoGrande(
                testo = Rotte.nome(rotta),
                colore = colori.azione,
                vector = segnoDellaVoce(rotta),
                etichetta = conHopeColorato(Rotte.nome(rotta)),
                onClick = remember(navigatore, rotta) { { navigatore.vai(rotta) } }
            )
        }
        // Adds extra space after the last button at the bottom of the scrolling column.
        Spacer(Modifier.height(24.dp))
    }
}

/** Contenuto del segnaposto: titolo e testo. */
internal val contenutoSegnaposto: @Composable ColumnScope.() -> Unit = {
    Paragrafo(t("interfaccia.segnaposto.titolo"))
    Paragrafo(t("interfaccia.segnaposto.testo"))
}
