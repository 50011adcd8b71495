/*
 * Lays out a screen frame as one full-size column: a top strip, an optional return key, the
 * screen's own content between two thin lines, an optional note, then the fixed action keys or,
 * when nascosti is true, a box that brings them back. The caller owns all state and passes it in
 * as MutableState holders, which the keys only write to. The main one is avviso, and almost every
 * handler clears it first, so an old note does not stay past the next action. A downward drag on
 * the content or the hide key sets chiestoDiNascondere to request hiding, and the restore box
 * resets it.
 */
package com.sellalin.sismo.ui.common

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.KeyboardDoubleArrowDown
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.NumeroEmergenza
import com.sellalin.sismo.ui.theme.ColoriSismo
import com.sellalin.sismo.ui.theme.SceltaSchermo
import com.sellalin.sismo.ui.theme.StatoSchermo

/**
 * Colonna della cornice: striscia alta, contenuto della schermata tra due bordi,
 * eventuale avviso e, se non nascosti, i tasti fissi; altrimenti il riquadro
 * per farli ricomparire.
 */
@Composable
internal fun ContenutoCorniceTastiFissi(
    marginePagina: Dp,
    distanzaTasti: Dp,
    onIndietro: (() -> Unit)?,
    onAltro: (() -> Unit)?,
    sottotitolo: String?,
    attivita: Activity?,
    onNome: (() -> Unit)?,
    contatoreAvvisi: ContatoreAvvisi,
    avvisiAperti: MutableState<Boolean>,
    revisioneAvvisi: MutableState<Int>,
    siPuoNascondere: Boolean,
    chiestoDiNascondere: MutableState<Boolean>,
    contenuto: @Composable BoxScope.() -> Unit,
    c: ColoriSismo,
    tettoAvviso: Dp,
    nascosti: Boolean,
    dataVerifica: String,
    altezzaLarga: Dp,
    regione: String?,
    regioneSenzaCentrale: Boolean,
    numeroUnico: NumeroEmergenza?,
    contesto: Context,
    faseAcuta: Boolean,
    avviso: MutableState<String?>,
    pannello: MutableState<PannelloAperto>,
    altezzaBarra: Dp,
    onChiedi: () -> Unit,
    torcia: Torcia,
    statoSchermo: StatoSchermo,
    lettore: LettoreVoce,
    titoloSchermata: String,
    voce: VoceSchermata,
) {
    // Vertical padding comes from marginePagina, and distanzaTasti sets the gap between every
    // child, the two thin lines included.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 10.dp, vertical = marginePagina),
        verticalArrangement = Arrangement.spacedBy(distanzaTasti),
    ) {
        // The arguments are positional: back action, optional name action, alert count, closed
        // count, open flag and the action that opens the alerts.
        StrisciaAlta(
            {
                // Back clears the note, then calls onIndietro if given and otherwise finishes the
                // activity. When both are null, the tap only clears the note.
                avviso.value = null
                if (onIndietro != null) {
                    onIndietro()
                } else {
                    attivita?.finish()
                }
            },
            if (onNome != null) {
                {
                    // The wrapper clears the note before onNome runs. Without onNome, null is
                    // passed instead of a lambda.
                    avviso.value = null
                    onNome()
                }
            } else {
                null
            },
            contatoreAvvisi.quanti,
            contatoreAvvisi.chiusi,
            avvisiAperti.value,
            {
                // Opening the alerts also resets the closed counter and increments
                // revisioneAvvisi. The increment always changes that state value, so anything
                // reading it sees an update even when avvisiAperti was already true.
                avvisiAperti.value = true
                contatoreAvvisi.azzeraChiusi()
                revisioneAvvisi.value = revisioneAvvisi.value + 1
            },
        )
        // "Torna a" sotto la fascia alta, solo se c'e' una pagina di riferimento a cui tornare.
        if (onAltro != null) {
            // The label replaces the {nome} placeholder with sottotitolo, or with an empty string
            // when sottotitolo is null.
            TastoGrande(
                testo = t("interfaccia.tasti.torna_a").replace("{nome}", sottotitolo.orEmpty()),
                colore = c.azione,
                evidenziato = false,
            ) {
                avviso.value = null
                onAltro()
            }
        }
        // Thin line above the content. The matching line below the content is built the same way.
        Box(
            Modifier
                .daBordoABordo(MARGINE_CORNICE)
                .fillMaxWidth()
                .height(2.dp)
                .background(bordoFascia()),
        )
        // weight(1f) gives the content all the height left over by the fixed rows, so the keys
        // stay at the bottom of the column.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .pointerInput(siPuoNascondere) {
                    // Trascinando verso il basso si chiede di nascondere i tasti.
                    if (!siPuoNascondere) return@pointerInput
                    // pointerInput is keyed on siPuoNascondere, so the detector restarts whenever
                    // the flag changes. A positive drag amount is a downward move: a 12 px pull
                    // sets the request, while an upward move leaves it untouched.
                    detectVerticalDragGestures { _, trascinamento ->
                        if (trascinamento > 0f) {
                            chiestoDiNascondere.value = true
                        }
                    }
                },
        ) {
            contenuto()
        }
        Box(
            Modifier
                .daBordoABordo(MARGINE_CORNICE)
                .fillMaxWidth()
                .height(2.dp)
                .background(bordoFascia()),
        )
        // The note is capped at tettoAvviso and scrolls inside that height, so a long message
        // cannot push the keys off screen. Tapping the note dismisses it.
        if (avviso.value != null) {
            Text(
                text = avviso.value!!,
                modifier = Modifier
                    .heightIn(max = tettoAvviso)
                    .verticalScroll(rememberScrollState())
                    .clickable { avviso.value = null }
                    .semantics { contentDescription = t("interfaccia.tasti.chiudi_avviso") },
                color = c.testo,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (!nascosti) {
            // The accessibility description joins the key label, the preparation text and the
            // verification date dataVerifica into one spoken sentence.
            TastoGrande(
                testo = t("interfaccia.tasti.chiama"),
                colore = c.allarme,
                modifier = Modifier.height(altezzaLarga).clipToBounds(),
                vector = Icons.Filled.Call,
                descrizione = t("interfaccia.tasti.chiama") + ". " + t("interfaccia.chiama.prepara") +
                    " " + t("interfaccia.chiama.verificato_il") + " " + dataVerifica,
                altezza = altezzaLarga,
            ) {
                avviso.value = null
                // Con un numero unico noto si prepara la chiamata, altrimenti si apre il pannello.
                if (regione != null && !regioneSenzaCentrale && numeroUnico != null) {
                    // The call is prepared with numeroUnico's numero only when a region is set,
                    // the region has a central and numeroUnico is known. If preparaChiamata
                    // returns false, a note is shown instead. A null region, a region without a
                    // central, or a missing number each open the CHIAMA panel.
                    if (!Azioni.preparaChiamata(contesto, numeroUnico.numero)) {
                        avviso.value = t("interfaccia.chiama.non_riesco")
                    }
                } else {
                    pannello.value = PannelloAperto.CHIAMA
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(distanzaTasti)) {
                TastoGrande(
                    testo = t("interfaccia.tasti.sto_bene"),
                    colore = c.azione,
                    modifier = Modifier.weight(1f).height(altezzaBarra).clipToBounds(),
                    vector = Icons.Filled.Sms,
                    descrizione = t("interfaccia.sto_bene.descrizione_tasto"),
                    altezza = altezzaBarra,
                ) {
                    // Both outcomes leave a note: one text when preparaMessaggio returns true,
                    // another when it returns false.
                    avviso.value = if (Azioni.preparaMessaggio(contesto, Azioni.testoStoBene())) {
                        t("interfaccia.sto_bene.senza_destinatario")
                    } else {
                        t("interfaccia.sto_bene.non_riesco")
                    }
                }
                TastoGrande(
                    testo = t("interfaccia.tasti.chiedi"),
                    colore = c.azione,
                    modifier = Modifier.weight(1f).height(altezzaBarra).clipToBounds(),
                    vector = Icons.Filled.Mic,
                    altezza = altezzaBarra,
                ) {
                    avviso.value = null
                    onChiedi()
                }
            }
        }
        if (!nascosti) {
            Row(horizontalArrangement = Arrangement.spacedBy(distanzaTasti)) {
                // The label follows torcia.accesa as read during composition. A long press
                // switches the screen to the red night mode instead of toggling the torch.
                TastoGrande(
                    testo = t(if (torcia.accesa) "interfaccia.tasti.luce_spegni" else "interfaccia.tasti.luce"),
                    colore = c.azione,
                    modifier = Modifier.weight(1f).height(altezzaBarra).clipToBounds(),
                    vector = Icons.Filled.FlashlightOn,
                    descrizione = t("interfaccia.luce.descrizione_tasto"),
                    evidenziato = false,
                    altezza = altezzaBarra,
                    // Pressione lunga: schermo in modalità notte rossa.
                    onLongClick = {
                        avviso.value = null
                        statoSchermo.scegli(SceltaSchermo.NOTTE_ROSSA)
                    },
                ) {
                    // If commuta returns false, the torch could not be toggled and a note says so.
                    // On success, any existing note is cleared.
                    avviso.value = if (torcia.commuta()) null else t("interfaccia.luce.non_disponibile")
                }
                TastoGrande(
                    testo = t("interfaccia.tasti.schermo"),
                    colore = c.azione,
                    modifier = Modifier.weight(1f).height(altezzaBarra).clipToBounds(),
                    vector = Icons.Filled.Brightness6,
                    descrizione = t("interfaccia.schermo.titolo"),
                    evidenziato = false,
                    altezza = altezzaBarra,
                ) {
                    avviso.value = null
                    // This key does not change the screen itself; it opens the screen panel
                    // through the shared pannello state.
                    pannello.value = PannelloAperto.SCHERMO
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(distanzaTasti)) {
                // While a reading is in progress, the label switches to the stop text.
                TastoGrande(
                    testo = t(if (lettore.inLettura) "interfaccia.tasti.leggimelo_ferma" else "interfaccia.tasti.leggimelo"),
                    colore = c.azione,
                    modifier = Modifier.weight(1f).height(altezzaBarra).clipToBounds(),
                    vector = Icons.Filled.RecordVoiceOver,
                    descrizione = t("interfaccia.voce.descrizione_tasto"),
                    evidenziato = false,
                    altezza = altezzaBarra,
                ) {
                    avviso.value = null
                    // The order matters: a running reading is stopped first, so the
                    // missing-Italian check only guards the start of a new reading.
                    if (lettore.inLettura) {
                        lettore.ferma()
                    } else if (!lettore.italianoDisponibile) {
                        avviso.value = t("interfaccia.voce.non_disponibile")
                    } else {
                        // Senza righe proprie della schermata si legge il titolo.
                        val righe = voce.righe
                        // For example, a screen whose voce.righe is empty reads a one-item list
                        // holding titoloSchermata.
                        lettore.leggi(if (righe.isEmpty()) listOf(titoloSchermata) else righe)
                    }
                }
                // When hiding is not allowed, the read key is alone in this row and its weight
                // fills the whole width.
                if (siPuoNascondere) {
                    val descrizioneNascondi =
                        t("interfaccia.tasti.nascondi") + ". " + t("interfaccia.tasti.nascondi_descrizione")
                    // This is an outlined box rather than a TastoGrande. The same text serves as
                    // both click label and content description, and the icon's description is null
                    // so it is not announced twice.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(altezzaBarra)
                            .border(BorderStroke(3.dp, c.azione), CircleShape)
                            .clickable(onClickLabel = descrizioneNascondi) {
                                avviso.value = null
                                chiestoDiNascondere.value = true
                            }
                            .semantics { contentDescription = descrizioneNascondi },
                        contentAlignment = Alignment.Center,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                Icons.Filled.KeyboardDoubleArrowDown,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = c.azione,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = t("interfaccia.tasti.nascondi"),
                                color = c.azione,
                                style = MaterialTheme.typography.titleMedium,
                            )
                        }
                    }
                }
            }
        } else {
            // This box replaces every fixed key. Tapping it clears the note and withdraws the hide
            // request, and faseAcuta is passed through unchanged.
            BoxImpostazioni(faseAcuta) {
                avviso.value = null
                chiestoDiNascondere.value = false
            }
        }
    }
}
