/*
 * Builds a message-board screen for one comune whose messages are split into lanes, and picks
 * where those messages come from. A LaunchedEffect keyed on the comune, a refresh counter and
 * network availability chooses the source. Without a configured service it reads local trial
 * messages. Offline it uses the saved copy. Otherwise it reads on the IO dispatcher, saves the
 * result, and falls back to the copy if the read fails. The effect writes the lists, timestamp,
 * cache flag and error into state that the layout reads. The same state holders go to the comune
 * picker, the message actions and the publish callback, and bumping the counter makes the effect
 * read again.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.StatoRete
import com.sellalin.sismo.nav.LocalPosizione
import com.sellalin.sismo.ui.common.Azioni
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.LocalRegione
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * La bacheca del comune: messaggi divisi per corsia.
 *
 * Con il servizio configurato i messaggi si leggono e si pubblicano in rete; senza, si lavora in
 * prova locale e lo dice la fascia di cantiere. Offline si mostra l'ultima copia salvata del comune.
 */
@Composable
fun SchermataBacheca(onChiudi: (() -> Unit)? = null) {
    val contesto = LocalContext.current
    // Carica il catalogo dei testi; un errore qui non blocca la schermata.
    remember(contesto) {
        // runCatching swallows any load failure, and the trailing true only gives remember a
        // value, so the load runs once per context.
        runCatching { CatalogoTesti.carica(contesto) }
        true
    }
    val sismo = LocalColoriSismo.current
    val ambito = rememberCoroutineScope()
    val memoria = remember(contesto) { MemoriaBacheca.ottieni(contesto) }
    val configurato = remember { ConfigurazioneBacheca.servizioConfigurato() }
    val posizione = LocalPosizione.current
    val regione = LocalRegione.current
    // Comuni come from the text catalogue, and they are the picker's choices when no
    // location-derived comune exists.
    val comuniCatalogo = remember { listaCatalogoBacheca("campi_flegrei.attivo_nei_comuni") }
    val comuneAppresa = posizione?.comune?.trim()?.takeIf { it.isNotEmpty() }
    val comuniSelezione = remember(comuneAppresa, comuniCatalogo) {
        // Puts the detected comune first and drops its case-insensitive duplicate; for example,
        // detected "X" with catalogue ["A", "x", "B"] gives ["X", "A", "B"].
        if (comuneAppresa != null) listOf(comuneAppresa) + comuniCatalogo.filterNot { it.equals(comuneAppresa, ignoreCase = true) }
        else comuniCatalogo
    }
    // remember has no keys here, so a later change of the detected comune does not overwrite a
    // choice already made.
    val statoComune = remember { mutableStateOf(comuneAppresa ?: comuniSelezione.firstOrNull().orEmpty()) }
    var comune by statoComune
    val statoComuneLibero = remember { mutableStateOf("") }
    // La scelta del comune si apre da sola solo se non c'è un comune di partenza.
    val statoSelezioneComune = remember { mutableStateOf(comune.isBlank()) }
    var selezioneComuneAperta by statoSelezioneComune
    var corsia by remember { mutableStateOf(Corsia.STO_BENE) }
    val statoComposizione = remember { mutableStateOf(false) }
    var mostraComposizione by statoComposizione
    // Maps each lane to its messages, and these four values together describe the list currently
    // shown.
    var messaggiPerCorsia by remember { mutableStateOf<Map<Corsia, List<MessaggioBacheca>>>(emptyMap()) }
    var diQuandoMs by remember { mutableStateOf<Long?>(null) }
    var daCache by remember { mutableStateOf(false) }
    var erroreLettura by remember { mutableStateOf<String?>(null) }
    var caricamentoInCorso by remember { mutableStateOf(false) }
    // Only a counter: incrementing it is the one way to re-run the effect when comune and network
    // are unchanged.
    val statoRichiesta = remember { mutableStateOf(0) }
    var richiestaAggiornamento by statoRichiesta
    val statoEsito = remember { mutableStateOf<String?>(null) }
    var esitoOperazione by statoEsito
    val statoInvio = remember { mutableStateOf(false) }
    val invioInCorso by statoInvio
    val statoAzione = remember { mutableStateOf<String?>(null) }
    val azioneInCorsoId by statoAzione
    // Read during composition, so a network change recomposes and restarts the effect below.
    val reteDisponibile = StatoRete.disponibile

    // Si rilegge al cambio di comune, a ogni richiesta di aggiornamento e al cambio di rete.
    LaunchedEffect(comune, richiestaAggiornamento, reteDisponibile) {
        // A read cancelled by this restart never cleared the flag: each run starts from false.
        caricamentoInCorso = false
        // With no comune nothing is read, and whatever lists were already in state stay as they
        // are.
        if (comune.isBlank()) return@LaunchedEffect
        if (!configurato) {
            // Prova locale: i messaggi stanno solo sul telefono.
            memoria.potaProvaLocale()
            // Every Corsia value gets an entry, even an empty one, with messaggiProvaLocale called
            // again for each lane.
            messaggiPerCorsia = Corsia.values().associateWith { corsia -> memoria.messaggiProvaLocale(comune).filter { it.corsia == corsia } }
            diQuandoMs = System.currentTimeMillis()
            daCache = false
            erroreLettura = null
            return@LaunchedEffect
        }
        // Offline: si mostra l'ultima copia salvata, se c'è.
        if (!reteDisponibile) {
            // leggiCopia returns null when this comune has no saved copy, which selects the
            // offline-error branch.
            val copia = memoria.leggiCopia(comune)
            if (copia != null) {
                messaggiPerCorsia = copia.messaggiPerCorsia
                diQuandoMs = copia.scaricataMs
                daCache = true
                erroreLettura = null
            } else {
                messaggiPerCorsia = emptyMap()
                diQuandoMs = null
                daCache = false
                erroreLettura = dalCatalogo("bacheca.rete.offline_niente_copia")
            }
            return@LaunchedEffect
        }
        caricamentoInCorso = true
        // The state holder itself is passed, not the captured comune string.
        val esito = withContext(Dispatchers.IO) { letturaComuneEsito(statoComune) }
        caricamentoInCorso = false
        when (esito) {
            is EsitoLettura.Ok -> {
                messaggiPerCorsia = esito.messaggiPerCorsia
                diQuandoMs = esito.diQuandoMs
                daCache = false
                erroreLettura = null
                // A copy is written only after a successful read, so the offline and error paths
                // can only show the last good result.
                memoria.salvaCopia(comune, esito.messaggiPerCorsia, esito.diQuandoMs)
            }
            is EsitoLettura.Errore -> {
                // Lettura fallita: si mostra la copia salvata, se c'è, insieme all'errore.
                memoria.leggiCopia(comune)?.let { copia ->
                    messaggiPerCorsia = copia.messaggiPerCorsia
                    diQuandoMs = copia.scaricataMs
                    daCache = true
                } ?: run {
                    // No copy of this comune: what is on screen may belong to the previous one.
                    messaggiPerCorsia = emptyMap()
                    diQuandoMs = null
                    daCache = false
                }
                // The error is shown in both fallback branches, even when a copy fills the list.
                erroreLettura = esito.messaggio
            }
        }
    }

    // The banner sits outside the scaffold, and weight(1f) gives the scaffold all the remaining
    // height.
    Column(modifier = Modifier.fillMaxSize()) {
        FasciaCantiere(configurato)
        ImpalcaturaSchermata(dalCatalogo("bacheca.titolo"), Modifier.weight(1f), true) {
            ParagrafoBacheca(dalCatalogo("bacheca.sottotitolo"))
            AvvisoBacheca(dalCatalogo("bacheca.separazione_comunicati"))

            // The picker also appears while the comune is blank, even if the open flag is false;
            // riquadroComuni gets the comune, selection and free-text holders so it can change
            // them directly.
            if (selezioneComuneAperta || comune.isBlank()) {
                RiquadroBacheca(
                    contenuto = riquadroComuni(
                        comuniSelezione, sismo, comune,
                        statoComune, statoSelezioneComune, statoComuneLibero,
                    ),
                )
            } else {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics(mergeDescendants = true) {
                            // Merged semantics let screen readers announce the label and the
                            // comune as one item.
                            contentDescription = "${dalCatalogo("bacheca.comune.etichetta")}: $comune"
                        },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    TitoloBacheca(comune, Modifier.weight(1f))
                    TastoGrande(
                        testo = dalCatalogo("bacheca.comune.cambia"),
                        colore = sismo.azione,
                        modifier = Modifier.weight(1f),
                        evidenziato = false,
                        onClick = { selezioneComuneAperta = true },
                    )
                }
            }

            // Lanes, messages and writing are shown only once a comune is chosen and the picker is
            // closed.
            if (comune.isNotBlank() && !selezioneComuneAperta) {
            val ora = diQuandoMs
            // Da dove vengono i messaggi mostrati e di quando sono.
            val etichettaFonte = when {
                !configurato -> dalCatalogo("bacheca.cantiere.prova_locale_testo")
                // A cache flag together with a time says the list is an offline copy; for example,
                // a copy saved at 14:05 fills the "ora" placeholder with "14:05".
                daCache && ora != null -> dalCatalogo("bacheca.rete.offline_lettura", "ora", oraLeggibile(ora))
                // Otherwise a time means a fresh network read; with no time (a failed read with no
                // copy) the label is the empty string.
                ora != null -> dalCatalogo("bacheca.rete.copia_delle", "ora", oraLeggibile(ora))
                else -> ""
            }
            RigaMinoreBacheca(etichettaFonte)
            erroreLettura?.let { AvvisoBacheca(it) }
            if (caricamentoInCorso) RigaMinoreBacheca("…")
            // Disabled while a read runs, which stops taps from queuing extra restarts of the
            // effect.
            TastoGrande(
                testo = dalCatalogo("bacheca.rete.aggiorna"),
                colore = sismo.azione,
                evidenziato = false,
                abilitato = !caricamentoInCorso,
                onClick = { richiestaAggiornamento = richiestaAggiornamento + 1 },
            )

            Spacer(Modifier.height(4.dp))
            // Changing lane also closes an open draft and clears the last outcome notice, so
            // neither carries over to the new lane.
            RigaCorsie(corsia) { scelta ->
                corsia = scelta
                mostraComposizione = false
                esitoOperazione = null
            }
            ParagrafoBacheca(dalCatalogo("bacheca.corsie.spiegazione"))
            // The hours are passed as text and must match the local expiry of 259_200_000 ms.
            RigaMinoreBacheca(dalCatalogo("bacheca.scadenza.spiegazione", "ore", ConfigurazioneBacheca.ORE_DI_VITA_PROVA_LOCALE.toString()))
            RigaMinoreBacheca(dalCatalogo("bacheca.segnalazione.spiegazione"))

            // The official-search panel appears only on the CERCO lane.
            if (corsia == Corsia.CERCO) PannelloCercoUfficiale()

            PannelloTerzi(regione)

            // L'esito dell'ultima operazione.
            esitoOperazione?.let { AvvisoBacheca(it, color = sismo.esito) }

            // A lane missing from the map, as after emptyMap(), shows as an empty list.
            val rigaCorsia = messaggiPerCorsia[corsia].orEmpty()
            // Service actions are allowed only when the service is configured and the network is
            // up; in local trial mode this is always false.
            val reteUsabile = configurato && reteDisponibile
            ListaMessaggiBacheca(
                corsia = corsia,
                messaggi = rigaCorsia,
                memoria = memoria,
                consenteAzioniServizio = reteUsabile,
                azioneInCorsoId = azioneInCorsoId,
                onSegnala = segnalaMessaggio(ambito, statoAzione, statoEsito, statoRichiesta),
                onRinnova = rinnovaMessaggio(ambito, memoria, statoAzione, statoEsito, statoRichiesta),
                onRitira = ritiraMessaggio(ambito, memoria, statoAzione, statoEsito, statoRichiesta),
                onMiPiace = miPiaceMessaggio(ambito, memoria, reteDisponibile, statoAzione, statoEsito, statoRichiesta),
            )

            Spacer(Modifier.height(4.dp))
            if (mostraComposizione) {
                // Writing is blocked only when configured and offline; local trial mode can write
                // without a network.
                val bloccata = configurato && !reteDisponibile
                ComposizioneMessaggio(
                    corsia = corsia,
                    comune = comune,
                    puoScrivere = !bloccata,
                    motivoBloccato = if (bloccata) dalCatalogo("bacheca.rete.offline_scrittura") else null,
                    invioInCorso = invioInCorso,
                    onPubblica = pubblicaBozza(
                        ambito, configurato, memoria, reteDisponibile,
                        statoInvio, statoEsito, statoComposizione, statoRichiesta,
                    ),
                    onAnnulla = { mostraComposizione = false },
                )
            } else {
                TastoGrande(
                    testo = dalCatalogo("bacheca.scrittura.apri"),
                    colore = sismo.azione,
                    onClick = {
                        mostraComposizione = true
                        esitoOperazione = null
                    },
                )
            }
            }

            // With no onChiudi callback there is no close button.
            onChiudi?.let {
                Spacer(Modifier.height(8.dp))
                TastoGrande(testo = dalCatalogo("preparazione.chiudi"), colore = sismo.azione, evidenziato = false, onClick = it)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * La fascia di cantiere in cima alla schermata, con il marchio di prova locale quando il servizio
 * non è configurato.
 */
@Composable
private fun FasciaCantiere(configurato: Boolean) {
    val sismo = LocalColoriSismo.current
    val titolo = dalCatalogo("bacheca.cantiere.titolo")
    val testo = dalCatalogo("bacheca.cantiere.testo")
    // The suffix carries its own leading space and is empty when the service is configured, so the
    // title needs no extra separator.
    val suffisso = if (!configurato) " ${dalCatalogo("bacheca.cantiere.prova_locale_marchio")}" else ""
    // Chiusa mostra solo il titolo; si apre e si chiude al tocco.
    var aperto by rememberSaveable { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 8.dp)
            .border(BorderStroke(5.dp, sismo.allarme), RoundedCornerShape(8.dp))
            .clickable { aperto = !aperto }
            .padding(12.dp)
            .semantics(mergeDescendants = true) {
                // The accessible description always includes the body text, even while the banner
                // is collapsed.
                contentDescription = "$titolo$suffisso. $testo"
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(text = "${titolo}${suffisso}", color = sismo.testo, style = MaterialTheme.typography.titleLarge)
        if (aperto) Text(text = testo, color = sismo.testo, style = MaterialTheme.typography.bodyMedium)
        if (aperto && !configurato) {
            Text(text = dalCatalogo("bacheca.cantiere.prova_locale_testo"), color = sismo.testo, style = MaterialTheme.typography.bodyMedium)
        }
        // The hint switches between the expand and collapse strings as the banner opens and
        // closes.
        Text(text = dalCatalogo(if (aperto) "preparazione.avviso_riduci" else "preparazione.avviso_apri"), color = sismo.allarme, style = MaterialTheme.typography.labelLarge)
    }
}

/** Una riga di tasti, uno per corsia. */
@Composable
private fun RigaCorsie(
    selezionata: Corsia,
    alSeleziona: (Corsia) -> Unit,
) {
    val sismo = LocalColoriSismo.current
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Buttons follow the enum's declaration order, each weighted 1f so they share the width
        // equally; only the selected lane is highlighted.
        Corsia.values().forEach { corsia ->
            TastoGrande(
                testo = dalCatalogo("bacheca.corsie.${corsia.chiave}.nome"),
                colore = sismo.azione,
                modifier = Modifier.weight(1f),
                evidenziato = corsia == selezionata,
                onClick = { alSeleziona(corsia) },
            )
        }
    }
}

/** Il riquadro apribile sui soccorsi di terzi, con il tasto per chiamare il numero adatto alla regione. */
@Composable
private fun PannelloTerzi(regione: String?) {
    val contesto = LocalContext.current
    val sismo = LocalColoriSismo.current
    // A catalogue failure yields an empty list, which leaves numeroDaChiamare null and hides the
    // call button.
    val numeri = remember { runCatching { CatalogoTesti.numeri() }.getOrElse { emptyList() } }
    // Nelle regioni senza centrale unica si preferisce il numero non primario.
    val regioniSenzaCentrale = remember { runCatching { CatalogoTesti.regioniSenzaCentraleUnica() }.getOrElse { emptyList() } }
    // For example, with numbers [A primary, B non-primary], a region listed case-insensitively
    // picks B and any other region picks A; if the preferred kind is missing, the first number is
    // used.
    val numeroDaChiamare = if (regione != null && regioniSenzaCentrale.any { it.equals(regione, ignoreCase = true) }) {
        numeri.firstOrNull { !it.primario }?.numero ?: numeri.firstOrNull()?.numero
    } else {
        numeri.firstOrNull { it.primario }?.numero ?: numeri.firstOrNull()?.numero
    }
    // Chiuso di default; si apre al tocco.
    var aperto by rememberSaveable { mutableStateOf(false) }
    RiquadroBacheca(
        modifier = Modifier.clickable { aperto = !aperto },
        color = sismo.allarme,
    ) {
        TitoloBacheca(testo = dalCatalogo("bacheca.terzi.titolo"))
        Text(text = dalCatalogo(if (aperto) "preparazione.avviso_riduci" else "preparazione.avviso_apri"), color = sismo.allarme, style = MaterialTheme.typography.labelLarge)
        if (aperto) {
            ParagrafoBacheca(dalCatalogo("bacheca.terzi.testo"))
            numeroDaChiamare?.let { numero ->
                TastoGrande(
                    testo = dalCatalogo("bacheca.terzi.tasto_chiama", "numero", numero),
                    colore = sismo.allarme,
                    onClick = { Azioni.preparaChiamata(contesto, numero) },
                )
            }
        }
    }
}

/** L'ora leggibile (HH:mm). */
private fun oraLeggibile(ms: Long): String =
    SimpleDateFormat("HH:mm", Locale.ITALY).format(Date(ms))
