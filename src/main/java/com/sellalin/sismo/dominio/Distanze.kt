package com.sellalin.sismo.dominio

/** Distanza epicentrale e ipocentrale, in km. */
data class Distanze(val epicentraleKm: Double, val ipocentraleKm: Double)
