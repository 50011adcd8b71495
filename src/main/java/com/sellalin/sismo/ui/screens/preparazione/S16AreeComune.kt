package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.EventoSismico
import com.sellalin.sismo.dominio.PosizioneUtente
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.mappa.SchermataMappa
import com.sellalin.sismo.ui.theme.LocalColoriSismo
import org.json.JSONArray

private fun leggiTipi(): List<TipoArea> {
    // A null read yields no types, so that section shows only its title.
    val array = letturaSicura(null) { CatalogoTesti.array("aree_attesa.tipi") } ?: return emptyList()
    return (0 until array.length()).mapNotNull { i ->
        val o = array.optJSONObject(i) ?: return@mapNotNull null
        val nome = o.optString("nome").trim()
        val uso = o.optString("uso").trim()
        // Entries missing a name or a use are dropped. An empty id is kept.
        if (nome.isEmpty() || uso.isEmpty()) null
        else TipoArea(id = o.optString("id").trim(), nome = nome, uso = uso)
    }
}

/**
 * S16 — Area di attesa comune. I testi vengono dal catalogo con [CatalogoTesti].
 *
 * Integra la mappa sotto il testo. Se i comuni coperti
 * ([CatalogoTesti.comuniCoperti]) sono più d'uno la schermata mostra un selettore.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun S16AreeComune(
    utente: PosizioneUtente? = null,
    sismico: EventoSismico? = null,
    onChiudi: (() -> Unit)? = null,
) {
    catalogoPronto()
    val colori = LocalColoriSismo.current
    ImpalcaturaSchermata(
        titolo = dalCatalogo("interfaccia.schermate.S16"),
        // Mappa inline nel corpo, che scorre.
        scorrevole = true,
    ) {
        Paragrafo(dalCatalogo("preparazione.aree_comune.istruzione"))

        // ── Selettore comune: visibile solo se i comuni coperti sono più d'uno ──
        val comuni = letturaSicura(emptyList()) { CatalogoTesti.comuniCoperti() }
        // Holds the whole comune, not just its id. It is never reset, so once a comune is picked
        // the map stops following the user.
        var comuneScelto by remember {
            mutableStateOf<CatalogoTesti.ComuneCoperto?>(null)
        }
        // With zero or one comune no selector appears, comuneScelto stays null, and the map always
        // gets the user's position, possibly null.
        if (comuni.size > 1) {
            TitoloSezione(dalCatalogo("preparazione.aree_comune.selettore.titolo"))
            Paragrafo(dalCatalogo("preparazione.aree_comune.selettore.spiegazione"))
            FlowRow(
                modifier = Modifier.padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                comuni.forEach { comune ->
                    TastoZona(comune.nome, comuneScelto?.nome == comune.nome) {
                        comuneScelto = comune
                    }
                }
            }
        }

        // ── Mappa ──
        // Con un comune scelto la mappa riceve un'ancora sintetica sul comune,
        // altrimenti la posizione dell'utente.
        val coperto = comuneScelto
        SchermataMappa(
            if (coperto != null) {
                // The chosen comune becomes a synthetic position built from its coordinates and
                // name, so the map centres on it instead of on the user.
                PosizioneUtente(coperto.latitudine, coperto.longitudine, coperto.nome, null, 0L, true)
            } else {
                utente
            },
            epicentro = sismico,
            inColonna = true,
        )

        // ── Tipologia di area di attesa (catalogo) ──
        TitoloSezione(dalCatalogo("preparazione.aree_comune.titolo_tipi"))
        leggiTipi().forEach { tipo ->
            Riquadro(colore = if (tipo.id == "ammassamento") colori.allarme else colori.testo) {
                TitoloSezione(tipo.nome)
                Paragrafo(tipo.uso)
            }
        }

        // ── Cosa portare ──
        Riquadro {
            ListaElenco(
                CatalogoTesti.array("aree_comune.cosa_portare").leggiStringhe()
            )
        }

        // ── Sosta esterna sicura (limite L3) ──
        val sosta = letturaSicura(emptyList()) { CatalogoTesti.limiti() }.firstOrNull { it.id == "L3" }
        // If limit L3 is absent from the catalogue, the whole box is omitted.
        if (sosta != null) {
            Riquadro {
                TitoloSezione(sosta.titolo)
                Paragrafo(sosta.testo)
            }
        }

        // ── Chiudi ──
        if (onChiudi != null) {
            TastoGrande(
                testo = dalCatalogo("preparazione.chiudi"),
                colore = colori.azione,
                descrizione = dalCatalogo("preparazione.chiudi"),
                onClick = onChiudi,
            )
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Tasto di scelta di un comune nel selettore. */
@Composable
internal fun TastoZona(
    testo: String,
    scelto: Boolean,
    onClick: () -> Unit,
) {
    val colori = LocalColoriSismo.current
    val forma = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        modifier = Modifier,
        shape = forma,
        color = if (scelto) colori.azione else Color.Transparent,
        border = BorderStroke(2.dp, colori.azione),
    ) {
        Text(
            text = testo,
            style = MaterialTheme.typography.bodyLarge,
            color = if (scelto) colori.fondo else colori.testo,
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        )
    }
}

/** elenco puntato: una riga per voce. */
@Composable
private fun ListaElenco(voci: List<String>) {
    voci.forEach { voce -> Paragrafo("• $voce") }
}

/** i testi di un array del catalogo, senza le voci vuote; vuota se l'array manca. */
private fun JSONArray?.leggiStringhe(): List<String> =
    if (this == null) emptyList()
    else (0 until length()).mapNotNull { i -> optString(i).takeIf { it.isNotEmpty() } }

/** Contenuto di riquadro: la regola sulle aree di attesa, dal catalogo testi. */
internal val regolaAreeAttesa: @Composable ColumnScope.() -> Unit = {
    Paragrafo(
        dalCatalogo("aree_attesa.regola")
    )
}
