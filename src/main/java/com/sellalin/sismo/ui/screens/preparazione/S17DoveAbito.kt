/*
 * Shows where the user lives: the seismic zone of a comune, a saved home point, and a summary of
 * past earthquakes near the current position. S17DoveAbito lays the sections out in a scrolling
 * scaffold. A comune tapped in ComuniScelti replaces the detected one only in the classification
 * box. StoriaDelleScosse always searches around LocalPosizione and passes the detected comune to
 * RigheStoria, which turns the event list into yearly counts, the strongest event, a median depth
 * and a night count. PuntoCasa reads and writes the home point through ArchivioLocale and
 * refreshes its own state after each write.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.ClassificazioneSismica
import com.sellalin.sismo.dati.ClienteIngv
import com.sellalin.sismo.dati.EsitoIngv
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.nav.LocalPosizione
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.ColoriSismo
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Inizio della storia: 1° gennaio 1985 (UTC).
private const val INIZIO_STORIA_MS: Long = 473_385_600_000L

// Quanti eventi si chiedono al massimo.
private const val LIMITE_STORIA = 500

// Magnitudo minima degli eventi cercati.
private const val MAGNITUDO_STORIA = 2.5

// Raggio in km attorno alla posizione. La frase che lo nomina usa lo stesso valore.
private const val RAGGIO_STORIA_KM = 10.0

/**
 * Dove si abita: la classificazione sismica del comune, il punto di casa e la storia
 * delle scosse nei dintorni della posizione attuale.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun S17DoveAbito(onChiudi: (() -> Unit)? = null) {
    // Called first, before any of the dalCatalogo lookups that build every text on this screen.
    catalogoPronto()
    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current

    ImpalcaturaSchermata(
        titolo = dalCatalogo("interfaccia.schermate.S17"),
        scorrevole = true,
    ) {
        Avviso(
            testo = dalCatalogo("preparazione.dove_abito.limite_sopra"),
            colore = colori.allarme,
        )

        // ── Il comune. ──
        val rilevato = LocalPosizione.current?.comune
        // Il comune scelto dall'utente prevale su quello rilevato.
        var scelto by remember { mutableStateOf<String?>(null) }
        // Once the user taps a comune, scelto stays set for as long as this screen is remembered.
        // After that, a newly detected comune no longer changes the classification shown here.
        val comune = scelto ?: rilevato
        // The comune may be null here; a null zone covers both that case and a comune missing from
        // the list, and the branches below tell the two apart.
        val zona = ClassificazioneSismica.zonaDi(contesto, comune)

        Riquadro {
            TitoloSezione(dalCatalogo("preparazione.dove_abito.titolo_classificazione"))
            when {
                comune == null -> Avviso(
                    testo = dalCatalogo("preparazione.dove_abito.comune_sconosciuto"),
                )
                else -> {
                    Paragrafo(
                        testo = dalCatalogo("preparazione.dove_abito.comune_rilevato")
                            .replace("{comune}", comune),
                    )
                    if (zona == null) {
                        Avviso(
                            testo = dalCatalogo(
                                "preparazione.dove_abito.zona_non_in_elenco",
                            ),
                        )
                    } else {
                        TitoloSezione(
                            dalCatalogo("preparazione.dove_abito.zona_titolo")
                                .replace("{zona}", zona.toString()),
                        )
                        // The catalog key is built from the zone value, so zone 3 reads
                        // preparazione.dove_abito.zona_3.
                        Paragrafo(
                            testo = dalCatalogo(
                                "preparazione.dove_abito.zona_$zona",
                            ),
                        )
                        // Each placeholder is replaced in turn with the source, document and
                        // download date held by ClassificazioneSismica.
                        Paragrafo(
                            testo = dalCatalogo("preparazione.dove_abito.zona_fonte")
                                .replace("{fonte}", ClassificazioneSismica.fonte)
                                .replace(
                                    "{documento}",
                                    ClassificazioneSismica.documento,
                                )
                                .replace(
                                    "{data}",
                                    ClassificazioneSismica.scaricatoIl,
                                ),
                        )
                    }
                }
            }

            // I comuni di cui il catalogo ha i testi, in ordine alfabetico.
            val scelte = CatalogoTesti.comuniCoperti()
                .map { it.nome }
                .sorted()
            // The row appears only when the catalog covers at least one comune; FlowRow wraps the
            // buttons onto new lines as needed.
            if (scelte.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A tap stores the name in scelto, which recomposes the screen with that
                    // comune and fills its button.
                    ComuniScelti(
                        scelte = scelte,
                        comune = comune,
                        colori = colori,
                        onScelta = { scelto = it },
                    )
                }
            }
        }

        PuntoCasa()

        // ── La storia delle scosse di prima. ──
        // The history is searched around the current position, so it names the detected comune.
        StoriaDelleScosse(rilevato)

        // An empty list is the fallback, and only the second entry is used; with fewer than two
        // entries nothing is shown.
        letturaSicura(emptyList()) { CatalogoTesti.onestaSchermo() }
            .getOrNull(1)
            ?.let { Paragrafo(it) }

        // Only the limit with id L5 is shown; if no entry has that id, the box is left out.
        letturaSicura(emptyList()) { CatalogoTesti.limiti() }
            .firstOrNull { it.id == "L5" }
            ?.let { limite ->
                Riquadro {
                    TitoloSezione(limite.titolo)
                    Paragrafo(limite.testo)
                }
            }

        SchedaDiConoscenza(id = "SCH_MAGNITUDO")

        // The close button exists only when the caller supplies onChiudi.
        if (onChiudi != null) {
            TastoGrande(
                testo = dalCatalogo("preparazione.chiudi"),
                colore = colori.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Le scosse registrate attorno alla posizione attuale dell'utente.
 */
@Composable
private fun StoriaDelleScosse(comune: String?) {
    val colori = LocalColoriSismo.current
    // Null until the first search returns, so the box reports that no events were read until then.
    var storia by remember { mutableStateOf<EsitoIngv?>(null) }
    var caricando by remember { mutableStateOf(false) }
    // Le scosse si cercano attorno alla posizione attuale.
    val luogo = LocalPosizione.current
    val lat = luogo?.latitudine
    val lon = luogo?.longitudine

    // Keyed on latitude and longitude, so a new position cancels any search still running and
    // starts a fresh one, while other changes to LocalPosizione do not trigger a reload.
    LaunchedEffect(lat, lon) {
        // With no position nothing is fetched; the when below shows the unknown-comune warning for
        // this case.
        if (luogo == null) return@LaunchedEffect
        caricando = true
        // The query runs on the IO dispatcher, and its result is assigned back in the effect's own
        // coroutine.
        storia = withContext(Dispatchers.IO) {
            ClienteIngv.eventiVicino(
                latitudine = luogo.latitudine,
                longitudine = luogo.longitudine,
                raggioKm = RAGGIO_STORIA_KM,
                daMs = INIZIO_STORIA_MS,
                magnitudoMinima = MAGNITUDO_STORIA,
                limite = LIMITE_STORIA,
                archivio = true,
            )
        }
        caricando = false
    }

    Riquadro {
        TitoloSezione(dalCatalogo("preparazione.dove_abito.titolo_storia"))
        // Any result that is not EsitoIngv.Eventi gives null here, so it is shown the same way as
        // an empty list.
        val eventi = (storia as? EsitoIngv.Eventi)?.eventi
        // The branch order matters: a missing position wins over loading, and loading wins over an
        // empty result.
        when {
            // Senza posizione non si cerca nulla.
            luogo == null -> Avviso(dalCatalogo("preparazione.dove_abito.comune_sconosciuto"))
            caricando -> Paragrafo(dalCatalogo("preparazione.dove_abito.storia_in_corso"))
            eventi.isNullOrEmpty() -> Avviso(
                testo = dalCatalogo("preparazione.dove_abito.storia_non_letta"),
            )
            else -> RigheStoria(eventi, comune)
        }
    }
}

@Composable
private fun RigheStoria(
    eventi: List<EventoSismico>,
    comune: String?,
) {
    // Years, hours and the date of the strongest event are all computed in Italian local time.
    val fuso = TimeZone.getTimeZone("Europe/Rome")

    // Quante scosse per anno, e quale il primo anno: si cerca il minimo, non si suppone
    // che la lista sia ordinata.
    val anni = eventi.groupingBy { anno(fuso, it.oraOrigineMs) }.eachCount()
    // The first year is the smallest key, whatever order the events arrive in.
    val primoAnno = anni.keys.minOrNull() ?: return

    // On equal magnitudes, maxByOrNull keeps the first of them in list order.
    val piuForte = eventi.maxByOrNull { it.magnitudo } ?: return
    // Depths that are NaN are dropped, and the rest are sorted for the median below.
    val profondita = eventi.map { it.profonditaKm }.filter { !it.isNaN() }.sorted()

    // Le scosse di magnitudo 4 o più, e quante di queste prima delle 6 del mattino.
    val forti = eventi.filter { it.magnitudo >= 4.0 }
    // Hours 0 to 5 count, so an event at 05:59 is nocturnal and one at 06:00 is not.
    val notturne = forti.count { ora(fuso, it.oraOrigineMs) < 6 }

    // The radius prints as an integer: 10.0 becomes "10". A null comune leaves the placeholder
    // empty.
    Paragrafo(
        testo = dalCatalogo("preparazione.dove_abito.storia_quante")
            .replace("{primo}", primoAnno.toString())
            .replace("{n}", eventi.size.toString())
            .replace("{raggio}", RAGGIO_STORIA_KM.toInt().toString())
            .replace("{comune}", comune.orEmpty()),
    )

    // Gli anni più recenti per primi, al massimo sei.
    val righe = anni.entries
        .sortedByDescending { it.key }
        .take(6)
        .joinToString("  ·  ") { "${it.key}: ${it.value}" }
    // With counts {2009: 3, 2016: 40, 2017: 5} the line reads "2017: 5  ·  2016: 40  ·  2009: 3".
    Paragrafo(
        testo = dalCatalogo("preparazione.dove_abito.storia_anni").replace("{righe}", righe),
    )

    // Month names are in Italian, and the time zone is set so the day matches the Rome calendar.
    val quando = SimpleDateFormat("d MMMM yyyy", Locale.ITALY).apply {
        timeZone = fuso
    }.format(Date(piuForte.oraOrigineMs))
    // One decimal with an Italian comma: magnitude 5.83 becomes "5,8".
    Paragrafo(
        testo = dalCatalogo("preparazione.dove_abito.storia_forti")
            .replace("{mag}", String.format(Locale.ITALY, "%.1f", piuForte.magnitudo))
            .replace("{quando}", quando)
            .replace("{prof}", String.format(Locale.ITALY, "%.1f", piuForte.profonditaKm)),
    )

    // Mediana delle profondità note.
    if (profondita.isNotEmpty()) {
        // Index size/2 takes the upper middle with no averaging: for depths [5, 8, 10, 12] it
        // gives 10, and for [5, 8, 10] it gives 8.
        val mediana = profondita[profondita.size / 2]
        Paragrafo(
            testo = dalCatalogo("preparazione.dove_abito.storia_profondita")
                .replace("{mediana}", String.format(Locale.ITALY, "%.1f", mediana)),
        )
    }

    // The night line appears only when at least one event reached magnitude 4.
    if (forti.isNotEmpty()) {
        Paragrafo(
            testo = dalCatalogo("preparazione.dove_abito.storia_notte")
                .replace("{notte}", notturne.toString())
                .replace("{sopra4}", forti.size.toString()),
        )
    }

    // The closing warning repeats the first year found, which marks how far back the search
    // reaches.
    Avviso(testo = dalCatalogo("preparazione.dove_abito.storia_limite").replace("{primo}", primoAnno.toString()))
}

/**
 * A new Calendar is made on each call. An event at 23:30 UTC on the last day of a year falls in
 * the next year in Rome time.
 */
private fun anno(fuso: TimeZone, ms: Long): Int = Calendar.getInstance(fuso)
    .also { it.timeInMillis = ms }
    .get(Calendar.YEAR)

/**
 * HOUR_OF_DAY gives 0 to 23 in the given zone.
 */
private fun ora(fuso: TimeZone, ms: Long): Int = Calendar.getInstance(fuso)
    .also { it.timeInMillis = ms }
    .get(Calendar.HOUR_OF_DAY)

/** Un tasto per comune; quello in uso è pieno, gli altri solo bordati. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.ComuniScelti(
    scelte: List<String>,
    comune: String?,
    colori: ColoriSismo,
    onScelta: (String) -> Unit,
) {
    // Lo stesso tasto del selettore di S16; i colori sono quelli del tema, come lì.
    scelte.forEach { nome -> TastoZona(nome, scelto = nome == comune) { onScelta(nome) } }
}

@Composable
private fun PuntoCasa() {
    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current
    val luogo = LocalPosizione.current

    // Si legge una sola volta, all'ingresso, e solo se l'archivio è aperto.
    var casa by remember {
        // When the archive is not open, casa starts as null, so the screen offers to mark the home
        // or warns that there is no position.
        mutableStateOf(if (ArchivioLocale.eAperto()) ArchivioLocale.casa() else null)
    }

    Riquadro {
        TitoloSezione(dalCatalogo("preparazione.dove_abito.casa_titolo"))
        Paragrafo(dalCatalogo("preparazione.dove_abito.casa_perche"))
        Paragrafo(dalCatalogo("preparazione.dove_abito.casa_privacy"))

        val segnato = casa
        when {
            // A saved home is shown first, whether or not a position is available.
            segnato != null -> {
                // No time zone is set on this formatter, so the device's default zone decides the
                // day, unlike the Rome zone used in RigheStoria.
                val data = SimpleDateFormat("d MMMM yyyy", Locale.ITALY)
                    .format(Date(segnato.rilevataMs))
                Paragrafo(
                    testo = dalCatalogo("preparazione.dove_abito.casa_segnata")
                        .replace("{comune}", segnato.comune.orEmpty())
                        .replace("{quando}", data),
                )
                // Clearing casa after dimenticaCasa moves the box back to the position-based
                // branches straight away.
                TastoGrande(
                    testo = dalCatalogo("preparazione.dove_abito.casa_togli"),
                    colore = colori.testo,
                    descrizione = dalCatalogo("preparazione.dove_abito.casa_togli"),
                    onClick = {
                        ArchivioLocale.dimenticaCasa()
                        casa = null
                    },
                )
            }
            // Without a position there is nothing to save. With one, the button below saves it and
            // then reads the home back from ArchivioLocale, so the box shows what was stored.
            luogo == null -> Avviso(
                testo = dalCatalogo("preparazione.dove_abito.casa_senza_posizione"),
            )
            else -> TastoGrande(
                testo = dalCatalogo("preparazione.dove_abito.casa_segna"),
                colore = colori.azione,
                descrizione = dalCatalogo("preparazione.dove_abito.casa_segna"),
                onClick = {
                    ArchivioLocale.salvaCasa(luogo)
                    casa = ArchivioLocale.casa()
                },
            )
        }
    }
}
