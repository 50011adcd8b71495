/*
 * Renders the refusal screen: the refusal text from Assistente, an optional specific sentence,
 * then large buttons to call, toggle a nearby knowledge card, open route S12 and, when given, go
 * back. The text catalogue is loaded once per context before any Assistente text is read. The call
 * button prefers the caller's callback and otherwise opens the dialer with Assistente's primary
 * number. BloccoScheda draws a card's title, body and source line.
 */
package com.sellalin.sismo.assistente

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dati.SchedaConoscenza
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Schermata di rifiuto: spiega il rifiuto e offre le uscite. Il tasto di
 * chiamata usa [onChiama] o, in sua assenza, compone il numero primario;
 * la scheda vicina si apre e si chiude sul posto; la rotta porta a S12;
 * il ritorno compare solo se c'e' [onTorna].
 */
@Composable
fun SchermataRifiuto(
    specifico: String? = null,
    schedaVicina: SchedaConoscenza? = null,
    onChiama: (() -> Unit)? = null,
    onRotta: (String) -> Unit = {},
    onTorna: (() -> Unit)? = null,
) {
    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current
    // Il catalogo va caricato prima che le chiavi diventino testo.
    remember(contesto) { CatalogoTesti.carica(contesto); true }
    // Remembered without keys, so the card stays open across recompositions and starts closed.
    var schedaAperta by remember { mutableStateOf(false) }
    // Indexes 0, 1 and 2 feed the call, card and route buttons; getOrElse shows a bracketed key
    // when the list is short, so a two-item list labels the route button "[rifiuto.tasti.2]".
    val tasti = Assistente.rifiutoTasti()
    ImpalcaturaSchermata(titolo = Assistente.rifiutoTitolo(), scorrevole = true) {
        Text(Assistente.rifiutoTesto(), modifier = Modifier.daLeggere(Assistente.rifiutoTesto()),
            color = colori.testo, style = MaterialTheme.typography.bodyLarge)
        // Shown only when specifico is set and rifiutoSpecifico returns a non-null sentence for
        // it.
        specifico?.let { Assistente.rifiutoSpecifico(it) }?.let { frase ->
            Text(frase, modifier = Modifier.daLeggere(frase),
                color = colori.testo, style = MaterialTheme.typography.bodyLarge)
        }
        TastoGrande(
            testo = tasti.getOrElse(0) { "[rifiuto.tasti.0]" },
            colore = colori.allarme,
            descrizione = tasti.getOrElse(0) { "" },
            onClick = remember(onChiama, contesto) {
                {
                    if (onChiama != null) onChiama()
                    else Assistente.numeroPrimario()?.let {
                        contesto.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$it")),
                        )
                    }
                }
            },
        )
        if (schedaVicina != null) {
            TastoGrande(
                testo = if (schedaAperta) Assistente.etichetta("tasto_chiudi_scheda")
                        else tasti.getOrElse(1) { "[rifiuto.tasti.1]" },
                colore = colori.azione,
                onClick = remember { { schedaAperta = !schedaAperta } },
            )
            if (schedaAperta) BloccoScheda(schedaVicina)
        }
        TastoGrande(
            testo = tasti.getOrElse(2) { "[rifiuto.tasti.2]" },
            colore = colori.azione,
            onClick = remember(onRotta) { { onRotta("S12") } },
        )
        if (onTorna != null) {
            TastoGrande(
                testo = Assistente.etichetta("tasto_torna"),
                colore = colori.attenzione,
                onClick = remember(onTorna) { { onTorna() } },
            )
        }
    }
}

@Composable
fun BloccoScheda(scheda: SchedaConoscenza) {
    val colori = LocalColoriSismo.current
    Text(scheda.titolo, modifier = Modifier.daLeggere(scheda.titolo),
        color = colori.testo, style = MaterialTheme.typography.headlineMedium)
    Text(scheda.testo, modifier = Modifier.daLeggere(scheda.testo),
        color = colori.testo, style = MaterialTheme.typography.bodyMedium)
    // Joins source and date with " - ", e.g. "X - Y".
    val fonte = "${scheda.fonte} - ${scheda.data}"
    Text(fonte, modifier = Modifier.daLeggere(fonte),
        color = colori.testo, style = MaterialTheme.typography.bodyMedium)
}
