package com.sellalin.sismo.ui.theme

/**
 * Scelta dell'utente: AUTOMATICO lascia decidere all'app, gli altri
 * fissano un modo.
 */
enum class SceltaSchermo { AUTOMATICO, SOLE, BUIO, NOTTE_ROSSA }
