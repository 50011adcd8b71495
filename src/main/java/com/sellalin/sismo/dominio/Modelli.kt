package com.sellalin.sismo.dominio

/** Vero se il livello e' uno dei cinque noti (da 0 a 4). */
fun LivelloLocale.eNoto(): Boolean = n in 0 until 5

/**
 * NaN marks an unknown magnitude; zero still counts as known.
 */
fun EventoSismico.magnitudoNota(): Boolean = !magnitudo.isNaN()

fun EventoSismico.profonditaNota(): Boolean = !profonditaKm.isNaN()

/** Vero se la rete manca e si conosce il momento in cui e' caduta. */
fun StatoDati.sappiamoDaQuandoManca(): Boolean = !reteDisponibile && reteCadutaMs != null
