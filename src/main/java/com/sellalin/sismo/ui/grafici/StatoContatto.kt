package com.sellalin.sismo.ui.grafici

/** Stato di un contatto. */
enum class StatoContatto {
    /**
     * Declaration order sets each constant's ordinal and its natural sort order.
     */
    HA_DETTO_STA_BENE,

    NON_RISPONDE,

    NON_CONTATTATA,
}
