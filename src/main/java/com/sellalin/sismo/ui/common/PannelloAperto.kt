package com.sellalin.sismo.ui.common

/**
 * Quale pannello della barra in alto e' aperto: al massimo uno alla volta.
 */
enum class PannelloAperto {
    /**
     * NESSUNO stands for all panels closed. A single value makes two open panels impossible.
     */
    NESSUNO, CHIAMA, SCHERMO,
}
