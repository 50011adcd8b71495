package com.sellalin.sismo.assistente

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Lettore ricordato nella composizione e rilasciato quando esce dalla composizione. */
@Composable
fun ricordaLettore(): Lettore {
    val contesto = LocalContext.current
    // remember keeps one instance across recompositions, so exactly one gets released.
    val lettore = remember { Lettore(contesto) }
    // The constant Unit key keeps the effect from restarting, so onDispose runs only once, on
    // leaving the composition.
    DisposableEffect(Unit) { onDispose { lettore.rilascia() } }
    return lettore
}

/** Ascoltatore ricordato nella composizione e rilasciato quando esce dalla composizione. */
@Composable
fun ricordaAscoltatore(): Ascoltatore {
    val contesto = LocalContext.current
    val ascoltatore = remember { Ascoltatore(contesto) }
    DisposableEffect(Unit) { onDispose { ascoltatore.rilascia() } }
    return ascoltatore
}
