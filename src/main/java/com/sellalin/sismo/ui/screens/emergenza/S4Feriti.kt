/*
 * Builds the first-aid screen from the text catalog: situazioniPrimoSoccorso parses the cards, the
 * one with ID_CHIAMA becomes a large call button, and the rest are ordered by riordinaPerLivello
 * and shown in a scrolling column. A remembered toggle hides the opening line and the call card's
 * text while leaving the button and cards visible. The crush card is drawn emphasized wherever it
 * ends up in the order. Pressing the button hands NUMERO_UNICO_EMERGENZA to
 * Azioni.preparaChiamata.
 */
package com.sellalin.sismo.ui.screens.emergenza

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.dominio.LivelloLocale
import com.sellalin.sismo.dominio.QualitaFonte
import com.sellalin.sismo.dominio.eNoto
import com.sellalin.sismo.ui.common.Azioni
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * The card with this id is taken out of the list and rendered as the call button instead of a
 * regular card.
 */
private const val ID_CHIAMA = "PS_CHIAMA"

/**
 * Always drawn emphasized, and it is first in the level 4 order.
 */
private const val ID_SCHIACCIAMENTO = "PS_SCHIACCIATO"

private const val NUMERO_UNICO_EMERGENZA = "112"

/**
 * Ordine di priorità delle schede di primo soccorso per livello locale.
 */
private val PRIORITA_PER_LIVELLO: Map<Int, List<String>> = mapOf(
    2 to listOf("PS_CORPO_ESTRANEO", "PS_SANGUE", "PS_IPERVENTILAZIONE"),
    3 to listOf("PS_FRATTURA", "PS_SCHIENA", "PS_SANGUE", "PS_IPERVENTILAZIONE"),
    4 to listOf(ID_SCHIACCIAMENTO, "PS_USTIONE", "PS_ASMA", "PS_SVENIMENTO", "PS_FREDDO"),
)

/**
 * S4 Feriti e primo soccorso. In cima c'è il tasto per chiamare il
 * numero unico di emergenza; le altre schede seguono, riordinate in
 * base al livello locale.
 */
@Composable
fun S4Feriti(livello: LivelloLocale? = null) {
    // Renders nothing while catalogoPronto() is false, so the catalog lookups below only run once
    // it returns true.
    if (!catalogoPronto()) return

    val colori = LocalColoriSismo.current
    val contesto = LocalContext.current
    // When this text is null, the opening line is skipped even with instructions shown.
    val ordineFisso = CatalogoTesti.testo("primo_soccorso.apertura_obbligatoria")
    val situazioni = situazioniPrimoSoccorso()
    // Without a card with ID_CHIAMA no call button appears; with duplicates only the first becomes
    // the button, while the filter below drops every copy from the list.
    val chiama = situazioni.firstOrNull { it.id == ID_CHIAMA }
    val altre = riordinaPerLivello(
        situazioni.filter { it.id != ID_CHIAMA },
        livello,
    )

    // Starts false, so instructions are visible; remember keeps the choice across recompositions.
    var istruzioniNascoste by remember { mutableStateOf(false) }

    ImpalcaturaSchermata("") {
        // Hiding the instructions hides both the mandatory opening line and the call card's text,
        // but not the call button.
        if (!istruzioniNascoste && ordineFisso != null) {
            RigaMedia(ordineFisso)
        }
        if (chiama != null) {
            TastoGrande(
                testo = chiama.titolo,
                colore = colori.allarme,
                onClick = { chiamaISoccorsi(contesto) },
                descrizione = chiama.titolo,
            )
            if (!istruzioniNascoste) {
                RigaMedia(chiama.testo)
            }
        }
        ComandoIstruzioni(
            nascoste = istruzioniNascoste,
            onCambia = { istruzioniNascoste = !istruzioniNascoste },
        )
        // weight(1f) gives the cards the height left by the rows above, so only this column
        // scrolls and the call button stays outside it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            altre.forEach { situazione ->
                SchedaSituazione(
                    situazione = situazione,
                    enfatizzata = situazione.id == ID_SCHIACCIAMENTO,
                )
            }
        }
    }
}

/**
 * Riordina le schede in base al livello locale. Se il livello non è
 * noto, la fonte è ignota o per quel livello non c'è un ordine, le
 * schede restano nell'ordine ricevuto. Le schede assenti dall'ordine
 * del livello vanno in fondo.
 */
fun riordinaPerLivello(
    situazioni: List<SituazionePrimoSoccorso>,
    livello: LivelloLocale?,
): List<SituazionePrimoSoccorso> {
    // Returns the input list unchanged when the level is null, not known, or its source quality is
    // IGNOTO.
    val n = livello?.takeIf { it.eNoto() && it.qualita != QualitaFonte.IGNOTO }?.n ?: return situazioni
    val ordine = PRIORITA_PER_LIVELLO[n] ?: return situazioni
    // sortedBy is stable, and unlisted ids get ordine.size, so they follow the listed ones in
    // their original order; at level 2, [PS_FRATTURA, PS_SANGUE, PS_CORPO_ESTRANEO] gets keys 3,
    // 1, 0 and becomes [PS_CORPO_ESTRANEO, PS_SANGUE, PS_FRATTURA].
    return situazioni.sortedBy { situazione ->
        val indice = ordine.indexOf(situazione.id)
        if (indice < 0) ordine.size else indice
    }
}

@Composable
private fun SchedaSituazione(
    situazione: SituazionePrimoSoccorso,
    enfatizzata: Boolean,
) {
    val colori = LocalColoriSismo.current
    // Emphasis changes three things together: attention color, headlineMedium title and a 5dp
    // border instead of 2dp.
    val coloreTesto = if (enfatizzata) colori.attenzione else colori.testo
    val stileTitolo = if (enfatizzata) {
        MaterialTheme.typography.headlineMedium
    } else {
        MaterialTheme.typography.bodyLarge
    }
    // The same joined string is the merged content description and the argument to daLeggere.
    val annuncio = situazione.titolo + ". " + situazione.testo

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                border = BorderStroke(if (enfatizzata) 5.dp else 2.dp, coloreTesto),
                shape = RoundedCornerShape(8.dp),
            )
            .padding(14.dp)
            .semantics(mergeDescendants = true) { contentDescription = annuncio }
            .daLeggere(annuncio),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = situazione.titolo,
            color = coloreTesto,
            style = stileTitolo,
        )
        Text(
            text = situazione.testo,
            color = colori.testo,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

fun situazioniPrimoSoccorso(): List<SituazionePrimoSoccorso> {
    // A missing primo_soccorso.schede array yields an empty list, so the screen shows no cards and
    // no call button.
    val array = CatalogoTesti.array("primo_soccorso.schede") ?: return emptyList()
    // Entries that are not objects, or whose id or titolo is missing or empty, are skipped; testo
    // may be empty.
    return (0 until array.length()).mapNotNull { indice ->
        val oggetto = array.optJSONObject(indice) ?: return@mapNotNull null
        val id = oggetto.optString("id").ifEmpty { return@mapNotNull null }
        val titolo = oggetto.optString("titolo").ifEmpty { return@mapNotNull null }
        val testo = oggetto.optString("testo")
        SituazionePrimoSoccorso(id, titolo, testo)
    }
}

/**
 * Keeps the emergency number in one place for the call button's click handler.
 */
private fun chiamaISoccorsi(contesto: Context) {
    Azioni.preparaChiamata(contesto, NUMERO_UNICO_EMERGENZA)
}
