package com.sellalin.sismo.ui.screens.preparazione

/**
 * Un canale di informazioni ufficiali di un ente: il titolo della pagina e il link.
 */
data class CanaleUfficiale(
    val id: String,
    val ente: String,
    /** Il titolo della pagina. */
    val titoloPagina: String,
    val url: String,
    /** Data in cui l'URL è stato verificato. */
    val verificatoIl: String,
    val nota: String,
)
