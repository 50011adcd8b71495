package com.sellalin.sismo.bacheca

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.ColoriSismo

/** Riquadro con i comuni rapidi e un campo per scrivere il comune interessato. */
internal fun riquadroComuni(
    comuniRapidi: List<String>,
    colori: ColoriSismo,
    comuneScelto: String,
    comune: MutableState<String>,
    selezioneComuneAperta: MutableState<Boolean>,
    comuneLibero: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    // --- Riquadro: scegliere il comune interessato ---
    TitoloBacheca(dalCatalogo("bacheca.comune.scegli"))
    ParagrafoBacheca(dalCatalogo("bacheca.comune.spiegazione"))

    // Elenco dei comuni rapidi; se è vuoto compare un avviso.
    if (comuniRapidi.isEmpty()) {
        // Only the notice is added here. The loop below draws no buttons for an empty list, and
        // the free field still follows, so a commune can still be typed in. Its button takes the
        // trimmed text once that has at least two characters, and closes the selection just as a
        // quick button does.
        ParagrafoBacheca(dalCatalogo("bacheca.comune.vuoto"))
    }
    comuniRapidi.forEach { voceComune ->
        TastoGrande(
            testo = voceComune,
            colore = colori.azione,
            evidenziato = voceComune.equals(comuneScelto, ignoreCase = true),
            onClick = {
                comune.value = voceComune
                selezioneComuneAperta.value = false
            },
        )
    }

    // Riquadro libero: il nome del comune si scrive e si cambia quando serve.
    CampoBacheca(
        etichetta = dalCatalogo("bacheca.comune.etichetta"),
        valore = comuneLibero.value,
        onCambia = { comuneLibero.value = it },
    )
    // Il tasto si abilita solo con almeno due caratteri, spazi esclusi.
    TastoGrande(
        testo = dalCatalogo("bacheca.comune.scegli"),
        colore = colori.azione,
        evidenziato = false,
        abilitato = comuneLibero.value.trim().length >= 2,
        onClick = {
            comune.value = comuneLibero.value.trim()
            selezioneComuneAperta.value = false
        },
    )
}
