/*
 * Holds one first-aid situation: an id, a title and its text.
 */
package com.sellalin.sismo.ui.screens.emergenza

data class SituazionePrimoSoccorso(
    val id: String,
    val titolo: String,
    val testo: String,
)
