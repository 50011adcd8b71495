/*
 * Lays out the screen modal: notices for manual mode and a missing sensor, one entry per
 * SceltaSchermo option, a note on red contrast and a close button. Each entry reads stato.scelta
 * to decide whether it is active, and hands its own option to stato.scegli when tapped; the close
 * button only calls onChiudi.
 */
package com.sellalin.sismo.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.ColoriSismo
import com.sellalin.sismo.ui.theme.SceltaSchermo
import com.sellalin.sismo.ui.theme.StatoSchermo

/**
 * Composizione del modale ’’Schermo’’.
 *
 * Mostra le quattro scelte di schermo; toccarne una la applica subito.
 */
@Composable
internal fun ColumnScope.PannelloSchermoContenuto(
    stato: StatoSchermo,
    c: ColoriSismo,
    altezzaChiudi: Dp,
    onChiudi: () -> Unit,
) {
    // Both notices can appear together, for example with a manual choice on a device that has no
    // sensor.
    if (!stato.eAutomatico) {
        Paragrafo(t("interfaccia.schermo.manuale_attivo"))
    }
    if (!stato.sensorePresente) {
        Paragrafo(t("interfaccia.schermo.senza_sensore"))
    }

    // At most one entry is active at a time, since each one compares the same stato.scelta with a
    // different option.
    VoceSchermo(
        titolo = t("interfaccia.schermo.automatico"),
        descrizione = t("interfaccia.schermo.spiegazione_automatico"),
        attiva = stato.scelta == SceltaSchermo.AUTOMATICO,
        onClick = { stato.scegli(SceltaSchermo.AUTOMATICO) },
    )
    VoceSchermo(
        titolo = t("interfaccia.schermo.sole"),
        descrizione = t("interfaccia.schermo.spiegazione_sole"),
        attiva = stato.scelta == SceltaSchermo.SOLE,
        onClick = { stato.scegli(SceltaSchermo.SOLE) },
    )
    VoceSchermo(
        titolo = t("interfaccia.schermo.buio"),
        descrizione = t("interfaccia.schermo.spiegazione_buio"),
        attiva = stato.scelta == SceltaSchermo.BUIO,
        onClick = { stato.scegli(SceltaSchermo.BUIO) },
    )
    VoceSchermo(
        titolo = t("interfaccia.schermo.notte_rossa"),
        descrizione = t("interfaccia.schermo.spiegazione_notte_rossa"),
        attiva = stato.scelta == SceltaSchermo.NOTTE_ROSSA,
        onClick = { stato.scegli(SceltaSchermo.NOTTE_ROSSA) },
    )
    // This note is shown whichever option is active.
    Paragrafo(t("interfaccia.schermo.limite_contrasto_rosso"))

    Spacer(Modifier.height(8.dp))
    TastoGrande(t("interfaccia.tasti.chiudi"), c.azione, evidenziato = false, altezza = altezzaChiudi, onClick = onChiudi)
}
