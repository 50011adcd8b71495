/*
 * Builds the assistant screen as one Compose function that switches on a single `Stato` value: the
 * question list (also shown while listening), a yes/no disambiguation, an answer, the emergency
 * numbers, a notice, or a refusal. Spoken text, typed text and ready-made questions all end in a
 * state change or in a call to `onRotta`. Spoken and typed text pass through `mostra`, which asks
 * `Assistente.risolvi` for an outcome and turns it into the next state. `parla` checks the
 * microphone and the permission before listening, and the permission launcher's callback starts
 * listening as soon as access is granted. The flags for the open reason and the open card live
 * beside `stato`, and `mostra` resets them before every new answer.
 */
package com.sellalin.sismo.assistente

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.core.content.ContextCompat
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Schermata per chiedere all'assistente: a voce, con le domande pronte o, fuori dalla
 * fase acuta, per scritto.
 */
@Composable
fun SchermataChiedi(
    faseAcuta: Boolean = true,
    msDallEvento: Long? = null,
    onRotta: (String) -> Unit = {},
    onChiama: (() -> Unit)? = null,
) {
    val colori = LocalColoriSismo.current
    val context = LocalContext.current

    // Il catalogo dei testi si carica una volta per contesto.
    remember(context) { CatalogoTesti.carica(context); true }

    val lettore = ricordaLettore()
    val ascoltatore = ricordaAscoltatore()

    // The screen state and the text-field and toggle flags are held with `remember`, so they live
    // only while this composable stays in composition; every branch below writes `stato` to move
    // between screens.
    var stato by remember { mutableStateOf<Stato>(Stato.Domande) }
    var scritto by remember { mutableStateOf("") }
    var percheAperto by remember { mutableStateOf(false) }
    var schedaAperta by remember { mutableStateOf(false) }
    // These lookups run again on each recomposition, while `motore` is remembered once;
    // `motivoMotore` is recomputed from the current phase and the time since the event each time.
    val domandePronte = Assistente.domandePronte()
    val domandaDisambigua = InstradatoreEmergenza.domandaDisambigua()
    val motore = remember { Assistente.motore() }
    val motivoMotore = motore.motivoIndisponibilita(
        Assistente.condizioni(context, faseAcuta, msDallEvento),
    )

    // Se il permesso del microfono viene concesso, si inizia subito ad ascoltare.
    val chiediMicrofonoDialog = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { ok: Boolean ->
        if (ok) {
            // On a grant the callback repeats the listening path of `parla` directly, so the user
            // does not have to tap again. The recognised text goes to `mostra` with `aVoce` true,
            // so the answer is read aloud.
            stato = Stato.Ascolto
            ascoltatore.ascolta(
                onDetto = { testo ->
                    mostra(testo, domandaDisambigua, onRotta, { percheAperto = false },
                        { schedaAperta = false }, { stato = it }, true)
                },
                onNiente = { stato = Stato.Avviso(Assistente.etichetta("microfono_errore")) },
            )
        } else {
            stato = Stato.Avviso(Assistente.etichetta("microfono_negato"))
        }
    }

    // Binding `stato` to `s` allows the smart casts that read `s.chiave`, `s.domanda` and
    // `s.risposta` in each branch.
    when (val s = stato) {
        is Stato.Rifiuto -> {
            SchermataRifiuto(
                specifico = s.chiave,
                schedaVicina = s.scheda,
                onChiama = onChiama,
                onRotta = onRotta,
                onTorna = { stato = Stato.Domande },
            )
        }

        is Stato.Disambigua -> {
            ImpalcaturaSchermata(titolo = s.domanda) {
                TastoGrande(Assistente.etichetta("si"), colori.allarme) {
                    // Each step can yield null: no disambiguation question, no `rottaSi`, or no
                    // navigation route for it. In any of these cases nothing is navigated, but the
                    // screen still returns to the questions.
                    domandaDisambigua?.rottaSi
                        ?.let { Assistente.rottaDiNavigazione(it) }
                        ?.let { onRotta(it) }
                    stato = Stato.Domande
                }
                TastoGrande(Assistente.etichetta("no"), colori.azione) {
                    // Nessuna emergenza: la risposta si cerca tra le schede del catalogo.
                    val schede = CatalogoTesti.schede().map {
                        SchedaLeggera(it.id, it.titolo, it.testo)
                    }
                    when (val e = Catena.senzaEmergenza(s.testoOriginale, schede)) {
                        is EsitoAssistente.RifiutoFisso -> {
                            // A fixed refusal still offers the closest card found for the original
                            // text, as `mostra` does.
                            val recupero = Recupero.piuVicina(s.testoOriginale)
                            stato = Stato.Rifiuto(e.chiave, recupero?.scheda)
                        }
                        is EsitoAssistente.DallaScheda -> {
                            val scheda = CatalogoTesti.scheda(e.schedaId)
                            stato = if (scheda != null)
                                // The answer reached through the No button is not read aloud
                                // automatically, because aVoce is false.
                                Stato.Risultato(Assistente.rispostaDaScheda(scheda), false) else
                                Stato.Rifiuto(null, null)
                        }
                        is EsitoAssistente.RifiutoGenerico ->
                            stato = Stato.Rifiuto(null,
                                e.schedaVicinaId?.let { CatalogoTesti.scheda(it) })
                        else -> stato = Stato.Rifiuto(null, null)
                    }
                }
            }
        }

        is Stato.Risultato -> {
            val risposta = s.risposta
            // Se la domanda era stata detta a voce, la risposta si legge subito.
            LaunchedEffect(risposta) {
                if (s.aVoce) lettore.leggi(risposta.frasi)
            }
            ImpalcaturaSchermata(titolo = Assistente.etichetta("titolo"), scorrevole = true) {
                for (frase in risposta.frasi) {
                    Text(frase, modifier = Modifier.daLeggere(frase),
                        color = colori.testo, style = MaterialTheme.typography.bodyLarge)
                }
                TastoGrande(Assistente.etichetta("tasto_leggimelo"), colori.azione) {
                    lettore.leggi(risposta.frasi)
                }
                // The reason button and its text appear only when the answer carries a `perche`;
                // `percheAperto` was set to false by `mostra`, so the reason starts hidden.
                if (risposta.perche != null) {
                    TastoGrande(Assistente.etichetta("tasto_perche"), colori.attenzione) {
                        percheAperto = !percheAperto
                    }
                    if (percheAperto) {
                        Text(risposta.perche, modifier = Modifier.daLeggere(risposta.perche),
                            color = colori.testo, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                if (risposta.scheda != null) {
                    // For a card titled "T" from source "F" dated "D", the line reads "T - F - D".
                    val rigaScheda = "${risposta.scheda.titolo} - ${risposta.scheda.fonte} " +
                        "- ${risposta.scheda.data}"
                    Text(rigaScheda, modifier = Modifier.daLeggere(rigaScheda),
                        color = colori.testo, style = MaterialTheme.typography.bodyMedium)
                    // The same button opens and closes the card, and its label follows
                    // `schedaAperta`.
                    val etichettaScheda = if (schedaAperta)
                        Assistente.etichetta("tasto_chiudi_scheda") else
                        Assistente.etichetta("tasto_scheda")
                    TastoGrande(etichettaScheda, colori.attenzione) {
                        schedaAperta = !schedaAperta
                    }
                    if (schedaAperta) {
                        BloccoScheda(risposta.scheda)
                    }
                }
                TastoGrande(Assistente.etichetta("tasto_torna"), colori.attenzione) {
                    // Tornando alle domande si interrompe la lettura in corso.
                    lettore.taci()
                    stato = Stato.Domande
                }
                TastoGrande(risposta.tasto.testo, colori.azione) {
                    onRotta(risposta.tasto.rotta)
                }
            }
        }

        is Stato.Numeri -> {
            // The title is borrowed from the ready-made question whose action is "APRI_NUMERI". If
            // there is none, the bracketed key is shown instead.
            val titoloNumeri = domandePronte.firstOrNull { it.azione == "APRI_NUMERI" }?.testo
                ?: "[APRI_NUMERI]"
            ImpalcaturaSchermata(titolo = titoloNumeri, scorrevole = true) {
                for (n in CatalogoTesti.numeri()) {
                    val riga = "${n.numero} - ${n.chi}"
                    Text(riga, modifier = Modifier.daLeggere(riga),
                        color = colori.testo, style = MaterialTheme.typography.bodyLarge)
                }
                CatalogoTesti.testo("numeri_nota")?.let {
                    Text(it, modifier = Modifier.daLeggere(it),
                        color = colori.testo, style = MaterialTheme.typography.bodyMedium)
                }
                // Le regioni senza centrale unica del 112 si elencano in una nota.
                val senzaCentrale = CatalogoTesti.regioniSenzaCentraleUnica()
                if (senzaCentrale.isNotEmpty()) {
                    val eccezioni = CatalogoTesti.testo("nue_112.nota")
                    if (eccezioni != null) {
                        // With a note "N", regions ["A", "B"] and a check date "V", the text
                        // becomes "N A, B. V". The note is shown only when the region list is
                        // non-empty and the note text exists.
                        val testoEccezioni = "$eccezioni ${senzaCentrale.joinToString(", ")}. " +
                            CatalogoTesti.dataVerificaNumeri()
                        Text(testoEccezioni, modifier = Modifier.daLeggere(testoEccezioni),
                            color = colori.testo, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                val primario = Assistente.numeroPrimario()
                if (primario != null) {
                    // The call button takes the first refusal button label, or the bracketed key
                    // when that list is empty. It is shown only when there is a primary number.
                    val etichetta = Assistente.rifiutoTasti().getOrElse(0) { "[rifiuto.tasti.0]" }
                    TastoGrande(etichetta, colori.allarme) {
                        // Senza un gestore si apre il compositore con il numero (ACTION_DIAL,
                        // nessun permesso di chiamata).
                        onChiama?.invoke()
                            ?: context.startActivity(
                                Intent(Intent.ACTION_DIAL, Uri.parse("tel:$primario"))
                            )
                    }
                }
                TastoGrande(Assistente.etichetta("tasto_torna"), colori.attenzione) {
                    stato = Stato.Domande
                }
            }
        }

        is Stato.Avviso -> {
            ImpalcaturaSchermata(titolo = Assistente.etichetta("titolo")) {
                Text(s.testo, modifier = Modifier.daLeggere(s.testo),
                    color = colori.testo, style = MaterialTheme.typography.bodyLarge)
                TastoGrande(Assistente.etichetta("tasto_torna"), colori.azione) { stato = Stato.Domande }
            }
        }

        else -> {
            ImpalcaturaSchermata(titolo = Assistente.etichetta("titolo"), scorrevole = true) {
                // The listening state shares the question screen and only adds the listening label
                // on top, so the ready-made questions stay usable while listening.
                if (s is Stato.Ascolto) {
                    Text(Assistente.etichetta("ascolto_in_corso"), modifier = Modifier.daLeggere(Assistente.etichetta("ascolto_in_corso")),
                        color = colori.testo, style = MaterialTheme.typography.headlineMedium)
                }
                TastoGrande(Assistente.etichetta("tasto_parla"), colori.allarme, modifier = Modifier.fillMaxWidth()) {
                    parla(ascoltatore, context, chiediMicrofonoDialog, onRotta, domandaDisambigua,
                        { percheAperto = false }, { schedaAperta = false }, { stato = it })
                }

                // Le domande pronte: ognuna porta a un rifiuto, a una rotta o ai numeri.
                domandePronte.forEach { domanda ->
                    TastoGrande(
                        testo = domanda.testo,
                        colore = colori.azione,
                        descrizione = domanda.testo,
                    ) {
                        // Ready-made questions are added to the history before being routed, like
                        // spoken and typed ones in `mostra`.
                        Assistente.Cronologia.aggiungi(domanda.testo)
                        val rotta = Assistente.rottaDiNavigazione(domanda.azione)
                        // The order of checks matters: an action starting with "RIFIUTO_" is a
                        // refusal even if it also has a route; otherwise a route navigates, and an
                        // action with no route falls through to the numbers.
                        if (domanda.azione.startsWith("RIFIUTO_")) {
                            val recupero = Recupero.piuVicina(domanda.testo)
                            stato = Stato.Rifiuto(domanda.azione, recupero?.scheda)
                        } else if (rotta != null) {
                            onRotta(rotta)
                        } else {
                            // Senza rotta si mostrano i numeri.
                            stato = Stato.Numeri
                        }
                    }
                }

                // Typing is offered only outside the acute phase; in the acute phase only voice
                // and the ready-made questions remain.
                if (!faseAcuta) {
                    OutlinedTextField(
                        value = scritto,
                        onValueChange = { scritto = it },
                        modifier = Modifier.fillMaxWidth().semantics {
                            contentDescription = Assistente.etichetta("campo_scrivi")
                        },
                        label = { Text(Assistente.etichetta("campo_scrivi")) },
                    )
                    TastoGrande(Assistente.nomeTasto(), colori.azione) {
                        // Blank or whitespace-only input is ignored and the field keeps its
                        // content. Otherwise the field is cleared before resolving, and `aVoce` is
                        // false, so a typed question's answer is not read automatically.
                        val domanda = scritto.trim()
                        if (domanda.isNotEmpty()) {
                            scritto = ""
                            mostra(domanda, domandaDisambigua, onRotta, { percheAperto = false },
                                { schedaAperta = false }, { stato = it }, false)
                        }
                    }
                }

                Text(
                    Assistente.etichetta("cronologia_locale"),
                    modifier = Modifier.daLeggere(Assistente.etichetta("cronologia_locale")),
                    color = colori.testo, style = MaterialTheme.typography.bodyMedium,
                )
                // The delete button is shown only when the local history has entries.
                if (!Assistente.Cronologia.vuota()) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TastoGrande(Assistente.etichetta("tasto_cancella"), colori.attenzione) {
                            Assistente.Cronologia.cancella()
                        }
                    }
                }

                // Motivo per cui il motore non e' disponibile.
                Text(motivoMotore, modifier = Modifier.daLeggere(motivoMotore),
                    color = colori.testo, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * This records the text and collapses the reason and the card, so every new answer starts closed.
 * It then maps the outcome to a state. When aVoce is true, a result from a card is read aloud.
 */
private fun mostra(
    testo: String,
    domandaDisambigua: DomandaDisambigua?,
    onNavigaRotta: (String) -> Unit,
    resetPerche: () -> Unit,
    resetScheda: () -> Unit,
    setStato: (Stato) -> Unit,
    aVoce: Boolean,
) {
    // Every spoken or typed text is recorded before it is resolved, whatever the outcome turns out
    // to be.
    Assistente.Cronologia.aggiungi(testo)
    resetPerche()
    resetScheda()
    when (val esito = Assistente.risolvi(testo)) {
        is EsitoAssistente.ApriSchermata -> {
            // The state goes back to the questions before navigating, so the screen shows the
            // question list rather than an old answer when it is shown again.
            setStato(Stato.Domande)
            onNavigaRotta(esito.rotta)
        }
        is EsitoAssistente.Domanda -> {
            // The original text is kept in the disambiguation state so that the "no" button can
            // resolve it again through `Catena.senzaEmergenza`. The bracketed key stands in for
            // the question title when there is no disambiguation question.
            val domanda = domandaDisambigua?.domanda ?: "[domanda_disambigua]"
            setStato(Stato.Disambigua(domanda, testo))
        }
        is EsitoAssistente.RifiutoFisso -> {
            // Accanto al rifiuto si propone la scheda piu' vicina al testo, se c'e'.
            val recupero = Recupero.piuVicina(testo)
            setStato(Stato.Rifiuto(esito.chiave, recupero?.scheda))
        }
        is EsitoAssistente.RifiutoGenerico -> setStato(
            Stato.Rifiuto(
                null,
                esito.schedaVicinaId?.let { CatalogoTesti.scheda(it) },
            )
        )
        is EsitoAssistente.DallaScheda -> {
            // A card id that the catalog cannot find turns into a refusal with neither a key nor a
            // card.
            val scheda = CatalogoTesti.scheda(esito.schedaId)
            setStato(
                if (scheda != null) Stato.Risultato(Assistente.rispostaDaScheda(scheda), aVoce)
                else Stato.Rifiuto(null, null)
            )
        }
    }
}

// Ascolta se il microfono c'e' e il permesso e' concesso; altrimenti chiede il permesso.
private fun parla(
    ascoltatore: Ascoltatore,
    context: Context,
    chiediMicrofonoDialog: ManagedActivityResultLauncher<String, Boolean>,
    onNavigaRotta: (String) -> Unit,
    domandaDisambigua: DomandaDisambigua?,
    resetPerche: () -> Unit,
    resetScheda: () -> Unit,
    aggiorna: (Stato) -> Unit,
) {
    // Availability is checked before the permission, so a device without speech recognition gets a
    // notice and no permission request.
    if (!ascoltatore.disponibile()) {
        aggiorna(Stato.Avviso(Assistente.etichetta("microfono_assente")))
    } else {
        val permesso = ContextCompat.checkSelfPermission(
            context, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        // With the permission already granted, the state shows listening at once, and the
        // recognised text follows the same voice path as the launcher callback in
        // `SchermataChiedi`.
        if (permesso) {
            aggiorna(Stato.Ascolto)
            ascoltatore.ascolta(
                onDetto = { testo ->
                    mostra(testo, domandaDisambigua, onNavigaRotta,
                        resetPerche, resetScheda, aggiorna, true)
                },
                onNiente = {
                    aggiorna(Stato.Avviso(Assistente.etichetta("microfono_errore")))
                },
            )
        } else {
            // The launch result comes back to the `rememberLauncherForActivityResult` callback in
            // `SchermataChiedi`, which either starts listening or shows the denial notice.
            chiediMicrofonoDialog.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
