package com.sellalin.sismo.ui.screens.preparazione

// Esito della valutazione di una scadenza.
enum class StatoScadenza { SENZA_DATA, PASSATA, FUTURA }
