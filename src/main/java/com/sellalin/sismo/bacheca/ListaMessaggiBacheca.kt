package com.sellalin.sismo.bacheca

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Elenco dei messaggi di una corsia, dal più recente al più vecchio.
 *
 * Se non ci sono messaggi mostra l'avviso di corsia vuota.
 */
@Composable
fun ListaMessaggiBacheca(
    corsia: Corsia,
    messaggi: List<MessaggioBacheca>,
    memoria: MemoriaBacheca,
    consenteAzioniServizio: Boolean,
    azioneInCorsoId: String?,
    onSegnala: (MessaggioBacheca) -> Unit,
    onRinnova: (MessaggioBacheca) -> Unit,
    onRitira: (MessaggioBacheca) -> Unit,
    onMiPiace: (MessaggioBacheca) -> Unit,
) {
    val sismo = LocalColoriSismo.current

    if (messaggi.isEmpty()) {
        // Returns before building the Column, so an empty lane shows only its lane-specific
        // notice.
        AvvisoBacheca(dalCatalogo("bacheca.corsie.${corsia.chiave}.vuota"))
        return
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Read once per composition, so every message's remaining time is measured against the
        // same instant; it refreshes only when the list recomposes.
        val adesso = System.currentTimeMillis()
        // Sorts a copy, so callers may pass messages in any order; equal timestamps keep their
        // input order because the sort is stable.
        messaggi.sortedByDescending { it.pubblicatoMs }.forEach { m ->
            // Un messaggio è "mio" se è una prova locale o se la memoria lo riconosce come proprio.
            val eMio = m.provaLocale || memoria.eProprioMio(m.id)
            RiquadroBacheca {
                RigaMinoreBacheca(dalCatalogo("bacheca.avvertenza_verita"))
                // Marchio che distingue i messaggi di prova locale da quelli veri.
                if (m.provaLocale) RigaMinoreBacheca(dalCatalogo("bacheca.cantiere.prova_locale_marchio"))
                TitoloBacheca(m.nome)
                when (corsia) {
                    Corsia.CERCO -> {
                        // Quattro righe strutturate: cerca, legame, zona e contatto.
                        ParagrafoBacheca(dalCatalogo("bacheca.cerco_corsia.etichetta_cerca") +
                            ": " + (m.nomeCercato ?: ""))
                        ParagrafoBacheca(dalCatalogo("bacheca.cerco_corsia.etichetta_legame") +
                            ": " + (m.legame ?: ""))
                        ParagrafoBacheca(dalCatalogo("bacheca.cerco_corsia.etichetta_zona") +
                            ": " + (m.zona ?: ""))
                        ParagrafoBacheca(dalCatalogo("bacheca.cerco_corsia.etichetta_contatto") +
                            ": " + (m.contattoPubblico ?: ""))
                    }
                    // Testo libero, mostrato solo se presente.
                    Corsia.STO_BENE, Corsia.AIUTO -> if (!m.testo.isNullOrBlank()) {
                        ParagrafoBacheca(m.testo)
                    }
                }
                // Uses the adesso captured above rather than reading the clock per message.
                RigaMinoreBacheca(frasiScadenza(m.msAllaScadenza(adesso)))

                // Il tasto mi piace resta spento mentre un'azione su questo messaggio è in corso.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Pressed state comes from local memory, not from the message's like count.
                    val miPiacePremuto = memoria.haMessoMiPiace(m.id)
                    TastoGrande(
                        dalCatalogo("bacheca.mi_piace.tasto", "n", m.miPiace.toString()),
                        sismo.azione,
                        evidenziato = miPiacePremuto,
                        abilitato = azioneInCorsoId != m.id && (m.provaLocale || consenteAzioniServizio),
                    ) { onMiPiace(m) }
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // A message shows either Rinnova and Ritira or Segnala, never both.
                    if (eMio) {
                        // Rinnova e Ritira, spenti mentre un'azione su questo messaggio è in corso.
                        val inCorso = azioneInCorsoId == m.id
                        // Same rule as the like button: local tests ignore consenteAzioniServizio.
                        val serviziAcceso = m.provaLocale || consenteAzioniServizio
                        TastoGrande(dalCatalogo("bacheca.scadenza.rinnova"), sismo.azione,
                            evidenziato = false,
                            abilitato = !inCorso && serviziAcceso,
                            modifier = Modifier.weight(1f)) { onRinnova(m) }
                        TastoGrande(dalCatalogo("bacheca.scadenza.ritira"), sismo.allarme,
                            evidenziato = false,
                            abilitato = !inCorso && serviziAcceso,
                            modifier = Modifier.weight(1f)) { onRitira(m) }
                    } else {
                        // Segnala: mai per le prove locali, né mentre un'azione su questo
                        // messaggio è in corso.
                        TastoGrande(dalCatalogo("bacheca.segnalazione.tasto"), sismo.attenzione,
                            evidenziato = false,
                            abilitato = !m.provaLocale && azioneInCorsoId != m.id && consenteAzioniServizio,
                            modifier = Modifier.weight(1f)) { onSegnala(m) }
                    }
                }
            }
        }
    }
}
