package com.sellalin.sismo.dati

// ════════════════════════════════════════════════════════════════════════════
// NUMERI DI EMERGENZA
// ════════════════════════════════════════════════════════════════════════════

/** Un numero di emergenza, con per chi serve. */
data class NumeroEmergenza(val numero: String, val chi: String, val primario: Boolean)
