package com.sellalin.sismo.bacheca

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Il posto dell'albo ufficiale delle ricerche nella scheda "bacheca": un riquadro
 * con il colore d'allarme del tema.
 */
@Composable
fun PannelloCercoUfficiale() {
    // Read from the composition local, so the panel follows whatever palette the surrounding theme
    // provides.
    val colori = LocalColoriSismo.current
    RiquadroBacheca(
        color = colori.allarme,
        // Contenuto del riquadro della corsia "cerco": apertura, avvertenza, passi dal catalogo testi e requisiti minimi.
        contenuto = {
            ParagrafoBacheca(dalCatalogo("cerco_persona.apertura"))
            ParagrafoBacheca(dalCatalogo("bacheca.cerco_corsia.avvertenza"))
            val passi = try { CatalogoTesti.array("cerco_persona.passi") } catch (e: Throwable) { null }
            val passiCount = passi?.length() ?: 0
            if (passiCount > 0) Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (i in 0 until passiCount) {
                    // Entries that are not JSON objects are skipped rather than shown as empty steps.
                    val passo = passi?.optJSONObject(i) ?: continue
                    // If "n" is missing or not numeric, the step number falls back to its position
                    // plus one, so the third entry shows "3.".
                    TitoloBacheca("${passo.optInt("n", i + 1)}. ${passo.optString("titolo")}")
                    ParagrafoBacheca(passo.optString("testo"))
                }
            }
            ParagrafoBacheca(dalCatalogo("bacheca.cerco_corsia.minimo"))
        },
    )
}
