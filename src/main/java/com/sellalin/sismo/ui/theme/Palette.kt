/*
 * Holds fixed colour constants by screen mode: six each for SOLE and BUIO, one per ColoriSismo
 * role, while NOTTE_ROSSA defines only background and text.
 */
package com.sellalin.sismo.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * LE TRE PALETTE.
 */
object Palette {
    // modalità SOLE
    val soleFondo = Color(0xFFFFFDF8)
    val soleTesto = Color(0xFF0A0A0A)
    val soleAllarme = Color(0xFF4A2560)
    val soleAzione = Color(0xFF7A3E9D)
    val soleEsito = Color(0xFF2FA3A0)
    val soleAttenzione = Color(0xFF0B4FA6)

    // modalità BUIO
    val buioFondo = Color(0xFF000000)
    val buioTesto = Color(0xFFF2E9DC)
    val buioAllarme = Color(0xFF9B6FCC)
    val buioAzione = Color(0xFFB37FE0)
    val buioEsito = Color(0xFF4FD1CE)
    val buioAttenzione = Color(0xFF4A90E2)

    // modalità NOTTE ROSSA
    val notteFondo = Color(0xFF000000)
    /**
     * NOTTE_ROSSA has no allarme, azione, esito or attenzione entries here.
     */
    val notteTesto = Color(0xFFE02718)
}
