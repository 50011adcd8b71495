package com.sellalin.sismo.bacheca

import androidx.compose.runtime.Composable
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Il posto dell'albo ufficiale delle ricerche nella scheda "bacheca": un riquadro
 * con il colore d'allarme del tema.
 */
@Composable
fun PannelloCercoUfficiale() {
    // Read from the composition local, so the panel follows whatever palette the surrounding theme
    // provides.
    val colori = LocalColoriSismo.current
    RiquadroBacheca(
        color = colori.allarme,
        contenuto = contenutoCercoUfficiale,
    )
}
