/*
 * Shows a calming screen with a title, a breathing circle and paragraph rows, all read from the
 * text catalogue. The circle appears only when the inhale, exhale and cycle values are all
 * positive. A missing value counts as 0 and hides the circle. The circle's radius moves between
 * 45% and 100% of half the canvas's shorter side.
 */
package com.sellalin.sismo.ui.screens.emergenza

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.theme.LocalColoriSismo

// S3 — Sto tremando — respiro guidato visivo + lettura.

@Composable
fun S3StoTremando() {
    // Nothing is drawn, and no catalogue key is read, while catalogoPronto() is false.
    if (!catalogoPronto()) return
    val colori = LocalColoriSismo.current
    val titolo = CatalogoTesti.testo("calma.titolo") ?: ""
    val paragrafi = righeDalCatalogo("calma.paragrafi")
    val respiro = CatalogoTesti.oggetto("calma.respiro")
    // If the "calma.respiro" object is missing, every value falls back to 0, which the check below
    // treats as turning the guide off.
    val inspira = respiro?.optInt("inspira_s", 0) ?: 0
    val espira = respiro?.optInt("espira_s", 0) ?: 0
    val cicli = respiro?.optInt("cicli", 0) ?: 0

    ImpalcaturaSchermata(titolo = titolo) {
        if (inspira > 0 && espira > 0 && cicli > 0) {
            GuidaRespiro(inspira, espira, cicli, colori.azione)
        }
        paragrafi.forEach { RigaMedia(it) }
    }
}

/**
 * Cerchio che si espande mentre si inspira e si contrae mentre si espira,
 * per [cicli] cicli a ritmo inspira/espira letto dal catalogo. Nessun suono.
 */
@Composable
private fun GuidaRespiro(inspira: Int, espira: Int, cicli: Int, colore: Color) {
    val scalaMinima = 0.45f
    val scala = remember { Animatable(scalaMinima) }
    // The keys are the three values, so a change restarts the cycles from the current scale. After
    // the last cycle the circle stays at the minimum scale.
    LaunchedEffect(inspira, espira, cicli) {
        repeat(cicli) {
            // Seconds become milliseconds, so inspira 4 gives a steady 4000 ms growth from 0.45 to
            // 1.
            scala.animateTo(1f, tween(inspira * 1000, easing = LinearEasing))
            scala.animateTo(scalaMinima, tween(espira * 1000, easing = LinearEasing))
        }
    }
    // Animazione puramente decorativa: il cerchio è escluso dall'albero semantico.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(200.dp)
            .clearAndSetSemantics { },
    ) {
        // For a 300×200 canvas, minDimension is 200, so the radius at rest is 100 × 0.45 = 45.
        drawCircle(
            color = colore,
            radius = (size.minDimension / 2f) * scala.value,
            center = center,
        )
    }
}
