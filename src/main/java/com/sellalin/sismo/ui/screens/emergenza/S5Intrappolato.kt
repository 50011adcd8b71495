package com.sellalin.sismo.ui.screens.emergenza

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.nav.LocalPosizione
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.MessaggioPosizione
import com.sellalin.sismo.ui.common.SegnaleSonoro
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.screens.preparazione.Paragrafo
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Schermata per chi e' intrappolato: gesti e divieti del blocco "intrappolato", un tasto che
 * prepara il messaggio con la posizione per i soccorsi e uno che accende o spegne il segnale
 * sonoro.
 */
@Composable
fun S5Intrappolato() {
    if (!catalogoPronto()) return
    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current
    val posizione = LocalPosizione.current
    // Letto dallo stato del segnale: anche lo stop dalla notifica riporta l'etichetta d'avvio.
    val segnaleAcceso = SegnaleSonoro.attivo
    var avvisoErrore by remember { mutableStateOf<String?>(null) }

    val azione = CatalogoTesti.azione("intrappolato")
    val etichettaManda = etichettaInterfaccia("tasto_manda_posizione")
    val etichettaFischietto = etichettaInterfaccia("tasto_segnale")
    ImpalcaturaSchermata(
        titolo = "",
    ) {
        // Returns from the scaffold content only: without the "intrappolato" block the screen
        // shows an empty scaffold.
        if (azione == null) return@ImpalcaturaSchermata
        // At most three gestures and, below, two prohibitions; shorter lists are shown whole.
        TitoloEGesti(titolo = azione.titolo, colore = colori.testo, gesti = azione.gesti.take(3))
        // Weight without fill lets the prohibitions shrink to their content when short and scroll
        // when long, so the buttons below stay in view.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (divieto in azione.divieti.take(2)) {
                Divieto(testo = divieto)
            }
        }

        etichettaManda?.let { etichetta ->
            TastoGrande(
                testo = etichetta,
                colore = colori.azione,
                descrizione = etichetta,
                onClick = {
                    if (!mandaLaPosizioneAiSoccorsi(contesto, posizione)) {
                        // Set only when preparing the message fails; a missing catalog text
                        // becomes an empty string, which the blank check below keeps off screen.
                        avvisoErrore =
                            CatalogoTesti.testo("interfaccia.sto_bene.non_riesco").orEmpty()
                    }
                },
            )
        }
        // A segnale acceso il tasto usa l'etichetta per fermarlo, se il catalogo ne ha una.
        val etichettaDelTasto = if (segnaleAcceso) {
            etichettaInterfaccia("tasto_segnale_ferma") ?: etichettaFischietto
        } else {
            etichettaFischietto
        }
        // With no label from the catalog the signal button is not drawn at all.
        etichettaDelTasto?.let { etichetta ->
            TastoGrande(
                testo = etichetta,
                colore = colori.attenzione,
                descrizione = etichetta,
                onClick = { faiSuonareIlSegnale(contesto) },
            )
        }

        avvisoErrore?.takeIf { it.isNotBlank() }?.let { Paragrafo(testo = it) }
    }
}

/**
 * Prepara il messaggio per i soccorsi, con la posizione se disponibile.
 * Falso quando non e' stato possibile prepararlo.
 */
private fun mandaLaPosizioneAiSoccorsi(
    contesto: Context,
    posizione: PosizioneUtente?,
): Boolean = MessaggioPosizione.prepara(
    contesto = contesto,
    posizione = posizione,
    modello = CatalogoTesti.testo("interfaccia.emergenza.sms_intrappolato"),
    modelloSenzaPosizione = CatalogoTesti.testo("interfaccia.emergenza.sms_intrappolato_senza_posizione"),
)

/** Accende o spegne il segnale sonoro; restituisce se ora e' acceso. */
private fun faiSuonareIlSegnale(contesto: Context): Boolean = SegnaleSonoro.commuta(contesto)
