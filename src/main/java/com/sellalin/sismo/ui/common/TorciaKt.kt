@file:JvmName("TorciaKt")

package com.sellalin.sismo.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Torcia ricordata per la composizione. Invariante di spegnimento: quando
 * lascia la composizione, la torcia viene spenta.
 */
@Composable
internal fun ricordaTorcia(): Torcia {
    // The application context keeps the remembered Torcia from holding on to the activity.
    val contesto = LocalContext.current.applicationContext
    val torcia = remember { Torcia(contesto) }
    // Turns the torch off when it leaves the composition.
    DisposableEffect(torcia) { onDispose { torcia.spegni() } }
    return torcia
}
