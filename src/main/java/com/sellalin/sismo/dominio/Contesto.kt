/*
 * Declares Contesto as a closed set of exactly five enum values.
 */
package com.sellalin.sismo.dominio

/**
 * Declaration order sets each ordinal, from CHIUSO at 0 to IGNOTO at 4.
 */
enum class Contesto { CHIUSO, APERTO, AUTO, LETTO, IGNOTO }
