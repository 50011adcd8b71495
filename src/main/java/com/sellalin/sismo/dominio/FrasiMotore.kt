package com.sellalin.sismo.dominio

/** I testi che il motore chiede. */
interface FrasiMotore {
    fun nomeLivello(n: Int): String
    /**
     * Also feeds the default spiegazioneMisurato, called with MISURATO, unless that one is
     * overridden.
     */
    fun spiegazioneQualita(q: QualitaFonte): String

    /**
     * Spiegazione per la mappa di scuotimento: di base la stessa della qualita' [QualitaFonte.MISURATO].
     */
    fun spiegazioneMisurato(dettaglio: DettaglioMappaScuotimento): String =
        spiegazioneQualita(QualitaFonte.MISURATO)
}
