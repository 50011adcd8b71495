/*
 * An action outcome: the singleton Ok, or Errore carrying a message.
 */
package com.sellalin.sismo.bacheca

sealed class EsitoAzione {

    object Ok : EsitoAzione()

    data class Errore(val messaggio: String) : EsitoAzione()
}
