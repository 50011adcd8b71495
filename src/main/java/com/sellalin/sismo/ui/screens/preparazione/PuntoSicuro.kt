/*
 * Pairs a room name with a spot in that room, both as plain strings.
 */
package com.sellalin.sismo.ui.screens.preparazione

data class PuntoSicuro(val stanza: String, val punto: String)
