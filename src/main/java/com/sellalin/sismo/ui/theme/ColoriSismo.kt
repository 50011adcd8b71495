package com.sellalin.sismo.ui.theme

import androidx.compose.ui.graphics.Color

/** Colori del modo attivo. */
data class ColoriSismo(
    val fondo: Color,
    val testo: Color,
    val allarme: Color,
    val azione: Color,
    val esito: Color,
    val attenzione: Color,
)
