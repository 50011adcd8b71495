package com.sellalin.sismo.ui.screens.preparazione

/** Un comunicato: chi parla, l'ora, il titolo, il testo e il collegamento. */
data class Comunicato(
    val autorita: String,
    val ora: String,
    val titolo: String,
    val testo: String,
    val collegamento: String,
)
