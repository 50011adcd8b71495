package com.sellalin.sismo.ui.theme

/**
 * I modi tra cui l'app può passare da sola.
 */
enum class ModoSchermo { SOLE, BUIO, NOTTE_ROSSA }
