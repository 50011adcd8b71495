/*
 * Shows the details of one area as a bordered card, drawn in the theme colours from
 * LocalColoriSismo. Name, municipality line, document and date always appear. Address, source
 * coordinates and notes appear only when they carry something. A button at the bottom hands
 * closing back to the caller through onChiudi.
 */
package com.sellalin.sismo.ui.mappa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.common.Paragrafo
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.theme.LocalColoriSismo

@Composable
fun SchedaArea(area: AreaSulTerritorio, onChiudi: () -> Unit) {
    val sismo = LocalColoriSismo.current

    Column(
        modifier = Modifier.fillMaxWidth().border(BorderStroke(3.dp, sismo.testo), RoundedCornerShape(12.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(area.nome, style = MaterialTheme.typography.headlineMedium, color = sismo.testo)

        // Joins comune and municipalita with a dash when the latter is present, for example "A —
        // B". Otherwise it shows comune alone.
        Paragrafo(buildString {
            append(area.comune)
            area.municipalita?.let { append(" — ").append(it) }
        })

        // Skips the address when it is blank or identical to the name already shown as the
        // heading.
        if (area.indirizzo.isNotBlank() && area.indirizzo != area.nome) {
            Paragrafo(area.indirizzo)
        }

        Text(t("mappa.scheda_documento"), style = MaterialTheme.typography.bodyLarge, color = sismo.testo)
        // Document and date are always shown together on one line, with no check for blank values.
        Paragrafo("${area.documento} — ${area.data}")

        if (area.coordinateFonte.isNotBlank()) {
            Text(t("mappa.scheda_coordinate"), style = MaterialTheme.typography.bodyLarge, color = sismo.testo)
            Paragrafo(area.coordinateFonte)
        }

        // Only a null note hides this section. An empty note still shows the heading.
        area.note?.let {
            Text(t("mappa.scheda_note"), style = MaterialTheme.typography.bodyLarge, color = sismo.testo)
            Paragrafo(it)
        }

        // The card does not hide itself. The caller must act in onChiudi.
        TastoGrande(testo = t("preparazione.chiudi"), colore = sismo.azione, onClick = onChiudi)
    }
}
