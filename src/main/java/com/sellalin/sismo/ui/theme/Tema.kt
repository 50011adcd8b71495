/*
 * Turns a ModoSchermo into the app's look. coloriPer maps each mode to a ColoriSismo set drawn
 * from Palette, aspettoTasto derives a button's fill, text and border from a colour and the mode,
 * and TemaSismo wraps content in a MaterialTheme built from those same colours. TemaSismo also
 * publishes the mode and its colours through two composition locals, so custom components and
 * Material components read matching values.
 */
package com.sellalin.sismo.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * This default is read only where no TemaSismo provider sits above the reader.
 */
val LocalModoSchermo = compositionLocalOf { ModoSchermo.SOLE }

/**
 * The default is built from SOLE, so a reader outside the theme still gets a complete colour set.
 */
val LocalColoriSismo = compositionLocalOf<ColoriSismo> { coloriPer(ModoSchermo.SOLE) }

/** Tipografia dell'app, a caratteri grandi */
val TipografiaSismo = Typography(
    displayLarge = TextStyle(fontSize = 40.sp, fontWeight = FontWeight.Black, lineHeight = 46.sp),
    headlineLarge = TextStyle(fontSize = 34.sp, fontWeight = FontWeight.Black, lineHeight = 40.sp),
    headlineMedium = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp),
    bodyLarge = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp),
    bodyMedium = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 28.sp),
    labelLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.Bold),
)

/** I colori di ciascun tema */
fun coloriPer(modo: ModoSchermo): ColoriSismo = when (modo) {
    ModoSchermo.SOLE -> ColoriSismo(
        fondo = Palette.soleFondo, testo = Palette.soleTesto,
        allarme = Palette.soleAllarme, azione = Palette.soleAzione,
        esito = Palette.soleEsito, attenzione = Palette.soleAttenzione,
    )
    ModoSchermo.BUIO -> ColoriSismo(
        fondo = Palette.buioFondo, testo = Palette.buioTesto,
        allarme = Palette.buioAllarme, azione = Palette.buioAzione,
        esito = Palette.buioEsito, attenzione = Palette.buioAttenzione,
    )
    // In NOTTE_ROSSA every accent role reuses the text colour, so alarm, action, result and
    // warning all share one hue.
    ModoSchermo.NOTTE_ROSSA -> ColoriSismo(
        fondo = Palette.notteFondo, testo = Palette.notteTesto,
        allarme = Palette.notteTesto, azione = Palette.notteTesto,
        esito = Palette.notteTesto, attenzione = Palette.notteTesto,
    )
}

/** La ricetta di sfondo, testo e bordo di un tasto: un tasto pieno oppure solo contorno */
fun aspettoTasto(colore: Color, modo: ModoSchermo, pieno: Boolean = true): AspettoTasto =
    when (modo) {
        // In SOLE a filled button puts white text on the given colour, while an outlined one shows
        // that colour on the SOLE background with a matching border.
        ModoSchermo.SOLE -> if (pieno) AspettoTasto(colore, Color.White, bordo = null)
        else AspettoTasto(Palette.soleFondo, colore, bordo = colore)
        // In BUIO a filled button uses the dark background colour for its text, so the text
        // contrasts with the coloured fill.
        ModoSchermo.BUIO -> if (pieno) AspettoTasto(colore, Palette.buioFondo, bordo = null)
        else AspettoTasto(Palette.buioFondo, colore, bordo = colore)
        // NOTTE_ROSSA ignores both colore and pieno, so every button is drawn outlined in the
        // night text colour.
        ModoSchermo.NOTTE_ROSSA -> AspettoTasto(Palette.notteFondo, Palette.notteTesto, bordo = Palette.notteTesto)
    }

/** Il tema completo dell'app per la modalità data */
@Composable
fun TemaSismo(modo: ModoSchermo, content: @Composable () -> Unit) {
    val sismo = coloriPer(modo)
    // Only SOLE gets a light scheme, while BUIO and NOTTE_ROSSA both start from the dark defaults,
    // so any Material role not set here comes from the dark palette.
    val schema = if (modo == ModoSchermo.SOLE) {
        lightColorScheme(primary = sismo.azione, background = sismo.fondo, onBackground = sismo.testo,
            surface = sismo.fondo, onSurface = sismo.testo, error = sismo.allarme)
    } else {
        darkColorScheme(primary = sismo.azione, background = sismo.fondo, onBackground = sismo.testo,
            surface = sismo.fondo, onSurface = sismo.testo, error = sismo.allarme)
    }

    // Both locals are provided together with the scheme, so a child never sees a mode that
    // disagrees with its colours.
    CompositionLocalProvider(LocalModoSchermo provides modo, LocalColoriSismo provides sismo) {
        MaterialTheme(colorScheme = schema, typography = TipografiaSismo, content = content)
    }
}
