package com.sellalin.sismo.bacheca

/** Stato generale della bacheca. */
data class IntestazioneBacheca(
    val cantiere: Boolean,
    val avvertenza: String
)
