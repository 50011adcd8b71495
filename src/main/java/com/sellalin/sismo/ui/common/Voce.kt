package com.sellalin.sismo.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext

/**
 * Il foglietto su cui i nodi della schermata annotano ciò che va letto.
 */
val LocalVoceSchermata = compositionLocalOf { VoceSchermata() }

/** Se falso, daLeggere non raccoglie i testi e lascia il Modifier com'è. */
val LocalVoceRaccoglie = compositionLocalOf { false }

internal const val REGISTRO = "VoceSismo"

@Composable
fun ricordaLettoreVoce(): LettoreVoce {
    // Uses the application context so the reader does not hold on to the Activity.
    val contesto = LocalContext.current.applicationContext
    val lettore = remember { LettoreVoce(contesto) }
    DisposableEffect(lettore) {
        onDispose { lettore.chiudi() }
    }
    return lettore
}

/**
 * Aggiunge questo nodo a ciò che il lettore di schermo legge nella finestra. Il testo e il punto in
 * cui il nodo si trova possono cambiare.
 */
@Composable
fun Modifier.daLeggere(testo: String): Modifier {
    if (!LocalVoceRaccoglie.current) return this
    val schermata = LocalVoceSchermata.current
    // Remembered so the node keeps the same key across recompositions. Keys come from a rising
    // counter, so nodes at the same spot are read in creation order.
    val chiave = remember { VoceSchermata.nuovoOrdine() }
    // Drops the entry when the node leaves composition or the sheet changes, so stale text is not
    // read.
    DisposableEffect(schermata, chiave) {
        onDispose { schermata.dimentica(chiave) }
    }
    // Runs after every committed composition, so the entry exists before the first layout.
    // posiziona ignores keys with no entry.
    SideEffect { schermata.annota(chiave, testo) }
    return onGloballyPositioned { coordinate ->
        val posizione = coordinate.positionInWindow()
        schermata.posiziona(chiave, posizione.y, posizione.x)
    }
}

/**
 * Righe da leggere quando nessun nodo della schermata ha annotato un testo; tornano vuote quando
 * questo elemento esce dalla composizione.
 */
@Composable
fun DaLeggere(vararg righe: String) {
    val schermata = LocalVoceSchermata.current
    val elenco = righe.toList()
    // Lists compare by content, so the same lines keep the effect. New lines clear the old ones
    // first, then declare the new ones.
    DisposableEffect(schermata, elenco) {
        schermata.dichiara(elenco)
        onDispose { schermata.dichiara(emptyList()) }
    }
}
