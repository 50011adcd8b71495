package com.sellalin.sismo.bacheca

/**
 * Un messaggio è scaduto quando l'istante dato ha raggiunto la scadenza che porta
 * scritta.
 */
fun MessaggioBacheca.scaduto(adessoMs: Long = System.currentTimeMillis()): Boolean =
    adessoMs >= scadenzaMs

/** Quanto resta di vita a un messaggio, ridotto a zero se è scaduto. */
fun MessaggioBacheca.msAllaScadenza(adessoMs: Long = System.currentTimeMillis()): Long =
    (scadenzaMs - adessoMs).coerceAtLeast(0L)
