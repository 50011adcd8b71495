package com.sellalin.sismo.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.ColoriSismo
import com.sellalin.sismo.ui.theme.SceltaSchermo
import com.sellalin.sismo.ui.theme.StatoSchermo

/**
 * Composizione del modale ’’Schermo’’.
 *
 * Mostra le quattro scelte di schermo; toccarne una la applica subito.
 */
internal class PannelloSchermoContenuto(
    private val stato: StatoSchermo,
    private val c: ColoriSismo,
    private val altezzaChiudi: Float,
    private val onChiudi: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Both notices can appear together. In automatic mode with a sensor, neither is shown.
        if (!stato.eAutomatico) {
            Paragrafo(t("interfaccia.schermo.manuale_attivo"))
        }
        if (!stato.sensorePresente) {
            Paragrafo(t("interfaccia.schermo.senza_sensore"))
        }

        // Each option is compared against stato.scelta, so only the current one is marked. Tapping
        // an option calls scegli at once with no confirm step, and Close applies nothing.
        VoceSchermo(
            nome = t("interfaccia.schermo.automatico"),
            dettaglio = t("interfaccia.schermo.spiegazione_automatico"),
            selezionato = stato.scelta == SceltaSchermo.AUTOMATICO,
            onSeleziona = { stato.scegli(SceltaSchermo.AUTOMATICO) },
        )
        VoceSchermo(
            nome = t("interfaccia.schermo.sole"),
            dettaglio = t("interfaccia.schermo.spiegazione_sole"),
            selezionato = stato.scelta == SceltaSchermo.SOLE,
            onSeleziona = { stato.scegli(SceltaSchermo.SOLE) },
        )
        VoceSchermo(
            nome = t("interfaccia.schermo.buio"),
            dettaglio = t("interfaccia.schermo.spiegazione_buio"),
            selezionato = stato.scelta == SceltaSchermo.BUIO,
            onSeleziona = { stato.scegli(SceltaSchermo.BUIO) },
        )
        VoceSchermo(
            nome = t("interfaccia.schermo.notte_rossa"),
            dettaglio = t("interfaccia.schermo.spiegazione_notte_rossa"),
            selezionato = stato.scelta == SceltaSchermo.NOTTE_ROSSA,
            onSeleziona = { stato.scegli(SceltaSchermo.NOTTE_ROSSA) },
        )
        // The red-contrast note always follows the options, whatever is selected.
        Paragrafo(t("interfaccia.schermo.limite_contrasto_rosso"))

        Spacer(Modifier.height(8.dp))
        // Close takes its height from altezzaChiudi and is never dominant.
        TastoGrande(t("interfaccia.tasti.chiudi"), c.azione, dominante = false, altezza = altezzaChiudi, onClick = onChiudi)
    }
}
