package com.sellalin.sismo.ui.screens.preparazione

/**
 * Un tipo di area di attesa dal catalogo: id, nome e uso.
 */
internal data class TipoArea(val id: String, val nome: String, val uso: String)
