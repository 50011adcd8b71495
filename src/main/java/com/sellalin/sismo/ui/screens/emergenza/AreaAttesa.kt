package com.sellalin.sismo.ui.screens.emergenza

// Area di attesa di un comune, con il documento di riferimento, la sua data e
// coordinate facoltative.
data class AreaAttesa(
    val comune: String,
    val nome: String,
    val documento: String,
    val data: String,
    val lat: Double? = null,
    val lon: Double? = null,
)
