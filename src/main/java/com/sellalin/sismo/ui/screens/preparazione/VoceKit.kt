package com.sellalin.sismo.ui.screens.preparazione

/**
 * scadenza only flags that the item expires; no date is stored here.
 */
data class VoceKit(
    val id: String,
    val nome: String,
    val scadenza: Boolean, // true se la voce ha una scadenza
)
