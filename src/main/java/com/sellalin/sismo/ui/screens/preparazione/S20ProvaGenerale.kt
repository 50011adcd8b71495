/*
 * Builds a guided rehearsal screen. A bordered banner sits on top, and below it a scaffold pages
 * through a fixed list of steps with back and forward buttons, plus a test-tone button and an
 * optional close button. The step list is built once by costruisciPassi from catalogue entries,
 * and entries the catalogue cannot supply are skipped. The current step index lives in remembered
 * Compose state. The ToneGenerator is created once per composition and released when the screen
 * leaves composition.
 */
package com.sellalin.sismo.ui.screens.preparazione

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.LocalVoceRaccoglie
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo

@Composable
fun S20ProvaGenerale(onChiudi: (() -> Unit)? = null) {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    // Remembered without keys, so the list is built once while this screen stays in composition
    // and is not rebuilt if the catalogue changes afterwards.
    val passi = remember { costruisciPassi() }
    // Zero-based position in passi; the counter text shows it plus one.
    var indice by remember { mutableStateOf(0) }
    // Il generatore può mancare: in quel caso il tasto del suono non fa nulla.
    val beep = remember {
        runCatching {
            // The volume is on ToneGenerator's 0–100 scale. The constructor can throw when no tone
            // generator is available, and runCatching turns that into null.
            ToneGenerator(AudioManager.STREAM_NOTIFICATION, 60)
        }.getOrNull()
    }
    // The Unit key makes the effect run once. onDispose frees the generator's native resources,
    // and runCatching keeps a failure there from propagating when the screen is left.
    DisposableEffect(Unit) {
        onDispose {
            runCatching { beep?.release() }
        }
    }
    Column(Modifier.fillMaxSize()) {
        // Only the banner sees LocalVoceRaccoglie as true; the scaffold below keeps whatever value
        // surrounds this screen.
        CompositionLocalProvider(LocalVoceRaccoglie provides true) {
            MarchioProva()
        }
        // weight(1f) gives the scaffold all the height the banner leaves free.
        ImpalcaturaSchermata(
            dalCatalogo("interfaccia.schermate.S20"),
            Modifier.weight(1f),
            true,
        ) {
            Paragrafo(dalCatalogo("preparazione.prova.istruzione"))
            // Senza azioni nel catalogo resta solo una riga di avviso.
            if (passi.isEmpty()) {
                Avviso("[manca nel catalogo: azioni della prova]")
            } else {
                // Clamping keeps the list access in bounds: with 4 steps an index of 5 would read
                // step 3.
                val indiceValido = indice.coerceIn(0, passi.lastIndex)
                val passo = passi[indiceValido]
                // Fills the step counter template; on the second of five steps {n} becomes 2 and
                // {tot} becomes 5.
                Paragrafo(
                    dalCatalogo("preparazione.prova.passo")
                        .replace("{n}", (indice + 1).toString())
                        .replace("{tot}", passi.size.toString()),
                )
                // Each labelled section appears only when its list is non-empty or its value is
                // non-null. Notes follow without a label.
                Riquadro(colore = colori.attenzione) {
                    TitoloSezione(passo.titolo)
                    if (passo.gesti.isNotEmpty()) {
                        TitoloSezione(dalCatalogo("preparazione.etichetta_fare"))
                        passo.gesti.forEach { Paragrafo(it) }
                    }
                    if (passo.divieti.isNotEmpty()) {
                        TitoloSezione(dalCatalogo("preparazione.etichetta_non_fare"))
                        passo.divieti.forEach { Paragrafo(it) }
                    }
                    passo.chiamare?.let {
                        TitoloSezione(dalCatalogo("preparazione.etichetta_chiamare"))
                        Paragrafo(it)
                    }
                    passo.nonSappiamo?.let {
                        TitoloSezione(dalCatalogo("preparazione.etichetta_non_sappiamo"))
                        Paragrafo(it)
                    }
                    passo.note.forEach { Paragrafo(it) }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Back does nothing on the first step and forward does nothing on the last, so
                    // these two buttons keep indice within 0..lastIndex.
                    TastoGrande(
                        testo = dalCatalogo("preparazione.prova.indietro"),
                        colore = colori.azione,
                        onClick = { if (indice > 0) indice-- },
                        descrizione = dalCatalogo("preparazione.prova.indietro"),
                        modifier = Modifier.weight(1f),
                    )
                    TastoGrande(
                        testo = dalCatalogo("preparazione.prova.avanti"),
                        colore = colori.azione,
                        onClick = { if (indice < passi.lastIndex) indice++ },
                        descrizione = dalCatalogo("preparazione.prova.avanti"),
                        modifier = Modifier.weight(1f),
                    )
                }
                // Shown whenever the last step is on screen, including right away when the list
                // holds a single step (0 == lastIndex).
                if (indice == passi.lastIndex) {
                    Avviso(dalCatalogo("preparazione.prova.conclusa"))
                }
            }
            // Plays TONE_PROP_BEEP2 for 500 ms. With a null generator the safe call does nothing,
            // and any exception from startTone is swallowed.
            TastoGrande(
                testo = dalCatalogo("preparazione.prova.suono"),
                colore = colori.attenzione,
                onClick = { runCatching { beep?.startTone(ToneGenerator.TONE_PROP_BEEP2, 500) } },
                descrizione = dalCatalogo("preparazione.prova.suono"),
            )
            // The close button exists only when the caller supplies a callback.
            if (onChiudi != null) {
                TastoGrande(
                    testo = dalCatalogo("preparazione.prova.chiudi"),
                    colore = colori.allarme,
                    onClick = onChiudi,
                    descrizione = dalCatalogo("preparazione.prova.chiudi"),
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Marchio della prova: riquadro bordato con titolo e avviso permanente,
 * letti insieme come un'unica descrizione.
 */
@Composable
internal fun MarchioProva() {
    val colori = LocalColoriSismo.current
    val marchio = dalCatalogo("preparazione.prova.marchio")
    val avviso = dalCatalogo("preparazione.prova.avviso_permanente")
    // Title and permanent warning are joined with ". " so they are spoken as one sentence pair.
    val descrizione = "$marchio. $avviso"
    // Modifier order matters: the first padding is the outer margin, the border is drawn around
    // the area left, and the second padding insets the text inside it. mergeDescendants makes
    // accessibility treat the column as one node labelled descrizione.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 12.dp)
            .border(BorderStroke(5.dp, colori.allarme), RoundedCornerShape(8.dp))
            .padding(14.dp)
            .semantics(mergeDescendants = true) { contentDescription = descrizione }
            .daLeggere(descrizione),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(marchio, style = MaterialTheme.typography.displayLarge, color = colori.testo)
        Text(avviso, style = MaterialTheme.typography.bodyMedium, color = colori.testo)
    }
}

/**
 * Steps are appended in a fixed order: the three action scenarios in list order, then the replicas
 * step, then the waiting-areas note. Any entry may be missing, so the result can hold anywhere
 * from zero to five steps.
 */
private fun costruisciPassi(): List<PassoProva> {
    val passi = mutableListOf<PassoProva>()
    // A scenario whose wrapped read gives null adds no step, and the steps after it move up by
    // one.
    listOf("durante_chiuso", "dopo_l2", "dopo_l3").forEach { scenario ->
        letturaSicura(null) { CatalogoTesti.azione(scenario) }?.let { a ->
            passi += PassoProva(
                titolo = a.titolo,
                gesti = a.gesti,
                divieti = a.divieti,
                chiamare = a.chiamare,
                nonSappiamo = a.nonSappiamo,
            )
        }
    }
    // The replicas step is added only when the catalogue returns at least one paragraph. Its
    // paragraphs go into note, so they render unlabelled.
    val repliche = listaDalCatalogo("repliche.paragrafi")
    if (repliche.isNotEmpty()) {
        passi += PassoProva(
            titolo = dalCatalogo("repliche.titolo"),
            note = repliche,
        )
    }
    // The note becomes a single-paragraph step titled with the catalogue title for screen S16.
    letturaSicura(null) { CatalogoTesti.testo("aree_attesa.nota_vuoto") }?.let {
        passi += PassoProva(
            titolo = dalCatalogo("interfaccia.schermate.S16"),
            note = listOf(it),
        )
    }
    return passi
}

/** Contenuto che mostra soltanto il marchio della prova. */
internal val contenutoMarchioProva: @Composable () -> Unit = {
    MarchioProva()
}
