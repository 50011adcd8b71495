package com.sellalin.sismo.ui.theme

import androidx.compose.ui.graphics.Color

/** Colori di un tasto. */
data class AspettoTasto(
    val sfondo: Color,
    val testo: Color,
    val bordo: Color?, // contorno facoltativo
)
