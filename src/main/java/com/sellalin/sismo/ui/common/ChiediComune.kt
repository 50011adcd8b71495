package com.sellalin.sismo.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Chiede all'utente in quale dei comuni indicati si trova: ciascun comune è un tasto grande
 * che ne riporta il nome.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChiediComune(
    comuni: List<String>,
    onScelto: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours come from the app's theme, so every button uses the same action colour.
    val s = LocalColoriSismo.current
    Column(modifier = modifier) {
        Paragrafo(t("interfaccia.posizione.scegli_comune"))
        // FlowRow wraps the buttons onto more lines when the names don't fit in one.
        FlowRow {
            // With an empty list only the prompt appears and onScelto is never called.
            comuni.forEach { comune ->
                TastoGrande(
                    testo = comune,
                    descrizione = comune,
                    colore = s.azione,
                    onClick = { onScelto(comune) },
                )
            }
        }
    }
}
