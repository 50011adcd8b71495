package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Dp

// Misure scelte per i gesti: stili, spazio, se tutto ci sta e le altezze finali.
internal data class MisuraGesti(
    val stileTitolo: TextStyle,
    val stileGesto: TextStyle,
    val spazio: Dp,
    val ciSta: Boolean,
    val altezzeFinali: List<Int>,
    val bastaDavvero: Boolean,
)
