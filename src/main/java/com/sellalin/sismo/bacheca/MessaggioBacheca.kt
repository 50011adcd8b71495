package com.sellalin.sismo.bacheca

/**
 * Un messaggio sulla bacheca, qualunque sia la sua corsia. Tutti i campi hanno forma
 * uguale tra le corsie, così la stessa lista gestisce ogni corsia: cambia solo la
 * [corsia] e quali campi facoltativi sono compilati.
 *
 * Il messaggio non porta un indirizzo: [zona] è un riferimento facoltativo, al più
 * il comune o un riferimento neutro.
 *
 * [contattoPubblico] è facoltativo. [miPiace] conta i pollici ricevuti dalla voce.
 * [provaLocale] marca una voce lasciata su questo apparecchio.
 */
data class MessaggioBacheca(
    val id: String,
    val corsia: Corsia,
    val comune: String,
    val nome: String,
    val pubblicatoMs: Long,
    val scadenzaMs: Long,
    /** Il testo libero del messaggio, se c'è. */
    val testo: String? = null,
    /** Il nome da cercare, se il messaggio ne porta uno. */
    val nomeCercato: String? = null,
    /** Il legame con la persona cercata, se indicato. */
    val legame: String? = null,
    /** Un riferimento facoltativo alla zona, al più il comune o un riferimento neutro. */
    val zona: String? = null,
    /** Il recapito pubblico, facoltativo. */
    val contattoPubblico: String? = null,
    /** True se è una voce lasciata su questo apparecchio. */
    val provaLocale: Boolean = false,
    /** Quanti pollici ha la voce. */
    val miPiace: Int = 0
)
