/*
 * Builds the learning screen: it reads the catalog's knowledge cards once and lists them under an
 * instruction paragraph in a scrolling scaffold, adding a close button only when a return action
 * is given.
 */
package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/** S18 — Impara. Presenta le schede di conoscenza del catalogo e, se c'è dove tornare,
 * il pulsante di chiusura. */
@Composable
fun S18Impara(onChiudi: (() -> Unit)? = null) {
  catalogoPronto()
  val c = LocalColoriSismo.current
  // remember keeps the card list across recompositions; if the list is empty, only the instruction
  // and the optional button appear.
  val schede = remember { letturaSicura(emptyList()) { CatalogoTesti.schede() } }
  ImpalcaturaSchermata(titolo = dalCatalogo("interfaccia.schermate.S18"), scorrevole = true) {
    Paragrafo(dalCatalogo("preparazione.impara.istruzione"))
    schede.forEach { SchedaDiConoscenza(it.id) }
    // A null onChiudi means there is nowhere to return, so no button is drawn.
    if (onChiudi != null) {
      TastoGrande(
          dalCatalogo("preparazione.chiudi"),
          c.azione,
          onClick = onChiudi,
          descrizione = dalCatalogo("preparazione.chiudi"))
    }
    Spacer(Modifier.height(24.dp))
  }
}
