package com.sellalin.sismo.ui.screens.preparazione

/**
 * Le frasi di una prova: il titolo, i gesti, i divieti, chi chiamare, ciò che non
 * sappiamo e le note.
 */
internal data class PassoProva(
    val titolo: String,
    val gesti: List<String> = emptyList(),
    val divieti: List<String> = emptyList(),
    val chiamare: String? = null,
    val nonSappiamo: String? = null,
    val note: List<String> = emptyList(),
)
