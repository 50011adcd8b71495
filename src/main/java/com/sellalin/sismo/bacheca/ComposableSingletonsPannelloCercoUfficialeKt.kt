package com.sellalin.sismo.bacheca

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.dati.CatalogoTesti

// Contenuto del riquadro della corsia "cerco": apertura, avvertenza, passi dal catalogo testi e requisiti minimi.
internal val contenutoCercoUfficiale: @Composable ColumnScope.() -> Unit = {
        ParagrafoBacheca(dc("cerco_persona.apertura"))
        ParagrafoBacheca(dc("bacheca.cerco_corsia.avvertenza"))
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
        ParagrafoBacheca(dc("bacheca.cerco_corsia.minimo"))
    }
