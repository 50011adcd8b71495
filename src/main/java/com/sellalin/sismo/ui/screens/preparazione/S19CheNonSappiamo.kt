package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.DaLeggere
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * S19 — Onestà su cosa Sismo non può fare + riga di versione/data.
 *
 * Mostra le frasi di onestà del catalogo, i limiti, la riga di versione/data e,
 * se c'è dove tornare, il pulsante di chiusura. Titolo e onestà vengono letti a voce
 * tramite DaLeggere.
 *
 * @param onChiudi azione del pulsante in coda (il pulsante si nasconde se null).
 * @param titolo testo della barra in alto.
 * @param istruzione se non-null, un paragrafo in testa.
 * @param etichettaChiusura testo del pulsante in coda.
 * @param notaFinale se non-null, un paragrafo in coda.
 * @param richiedeLettura se true, il pulsante si sblocca solo dopo lo scroll in fondo
 *   e prende il colore dell'esito invece di quello dell'azione.
 */
@Composable
fun S19CheNonSappiamo(
    onChiudi: (() -> Unit)? = null,
    titolo: String = dalCatalogo("interfaccia.schermate.S19"),
    istruzione: String? = null,
    etichettaChiusura: String = dalCatalogo("preparazione.chiudi"),
    notaFinale: String? = null,
    richiedeLettura: Boolean = false) {
  catalogoPronto()
  val c = LocalColoriSismo.current

  // Read once and also passed to DaLeggere. An empty list leaves only the title to be read aloud
  // and shows no warnings.
  val onesta = remember { letturaSicura(emptyList()) { CatalogoTesti.onestaSchermo() } }
  val limiti = remember { letturaSicura(emptyList()) { CatalogoTesti.limiti() } }
  // Soglia: ultimi 8px di scroll rispetto al massimo scorribile. `maxValue == 0`
  // (contenuto non scorribile) conta già come "in fondo"; finché il massimo non è
  // noto (Int.MAX_VALUE) il pulsante resta bloccato.
  val scrollState = rememberScrollState()
  // For example, a maxValue of 500 unlocks at a value of 492 or more. Without richiedeLettura the
  // button is always active.
  val tastoAttivo = !richiedeLettura ||
      (scrollState.maxValue != Int.MAX_VALUE &&
          (scrollState.maxValue == 0 || scrollState.value >= scrollState.maxValue - 8))
  // Legge titolo e onestà come un'unica lettura continua.
  DaLeggere(*(listOf(titolo) + onesta).toTypedArray())

  // The same scrollState must drive the scaffold, otherwise maxValue stays Int.MAX_VALUE and, with
  // richiedeLettura, the button never unlocks.
  ImpalcaturaSchermata(titolo = titolo, scorrevole = true, statoScorrimento = scrollState) {
    if (istruzione != null) Paragrafo(istruzione)

    onesta.forEach { frase -> Avviso(testo = frase, colore = c.allarme) }

    limiti.forEach { limite ->
      Riquadro {
        TitoloSezione(limite.titolo)
        Paragrafo(limite.testo)
      }
    }

    // Riga di versione/data del catalogo.
    Paragrafo(
        dalCatalogo("preparazione.riga_versione_catalogo")
            .replace("{versione}", dalCatalogo("versione"))
            .replace("{data}", dalCatalogo("aggiornato")))

    if (onChiudi != null) {
      val tonoPulsante = if (richiedeLettura) c.esito else c.azione
      // Highlight and enablement switch together, so a locked button is never highlighted.
      TastoGrande(
          etichettaChiusura,
          tonoPulsante,
          onClick = onChiudi,
          descrizione = etichettaChiusura,
          abilitato = tastoAttivo,
          evidenziato = tastoAttivo)
    }
    // The note sits below the button, so with richiedeLettura it must also be scrolled past before
    // the button unlocks.
    if (notaFinale != null) Paragrafo(notaFinale)
    Spacer(Modifier.height(24.dp))
  }
}
