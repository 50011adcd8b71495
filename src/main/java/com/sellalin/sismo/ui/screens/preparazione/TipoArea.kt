package com.sellalin.sismo.ui.screens.preparazione

/**
 * Private at top level, so only this file can refer to it.
 */
private data class TipoArea(val id: String, val nome: String, val uso: String)
