package com.sellalin.sismo.dominio

/** Frasi vuote: ogni testo e' la stringa vuota. */
object FrasiAssenti : FrasiMotore {
    /**
     * Every level number gets empty text, even ones outside zero to four.
     */
    override fun nomeLivello(n: Int): String = ""
    override fun spiegazioneQualita(q: QualitaFonte): String = ""
}
