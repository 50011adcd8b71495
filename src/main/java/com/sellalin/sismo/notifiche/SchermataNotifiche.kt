/*
 * Shows the alert settings sheet: a row that turns monitoring on or off through
 * ServizioSorveglianza, then status lines built from what Canali and Notificatore report about the
 * system's notification settings. Those checks run during composition, so they are read again
 * whenever the sheet recomposes. Only the monitoring switch is kept in remembered state. Every
 * status line goes through Voce, so each one is laid out and read aloud the same way.
 */
package com.sellalin.sismo.notifiche

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import com.sellalin.sismo.ui.common.ImpalcaturaSchermata
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.common.daLeggere
import com.sellalin.sismo.ui.common.t
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Il foglio degli avvisi: l'interruttore della sorveglianza e quel che il sistema dice
 * delle notifiche (canali spenti, «non disturbare» del livello 4, prova distinguibile
 * dagli avvisi veri, schermo intero). [onChiudi] chiude il foglio.
 */
@Composable
fun SchermataNotifiche(onChiudi: () -> Unit) {
    val contesto = LocalContext.current
    val colori = LocalColoriSismo.current
    // Read once, when the sheet first composes. After that only this row's toggle changes it, so a
    // change made elsewhere while the sheet is open does not show here.
    var sorveglianza by remember { mutableStateOf(ServizioSorveglianza.accesa(contesto)) }

    ImpalcaturaSchermata(titolo = t("notifiche.impostazioni.titolo"), scorrevole = true) {
        // L'interruttore: tutta la riga si tocca.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(value = sorveglianza, role = Role.Switch) { accendi ->
                    ServizioSorveglianza.imposta(contesto, accendi)
                    // The local state follows the saved choice. imposta has already stored it and
                    // started or stopped the service.
                    sorveglianza = accendi
                },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(t("notifiche.impostazioni.sorveglianza"), color = colori.testo,
                style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // With no callback of its own, the switch only displays the value. The toggleable row
            // handles every tap and gives one switch target for the whole line.
            Switch(checked = sorveglianza, onCheckedChange = null)
        }
        Voce(t("notifiche.impostazioni.sorveglianza_spiegazione"))

        // I canali degli avvisi che l'utente ha spento, per nome.
        val spenti = (Canali.tuttiDelleScosse() + Canali.SORVEGLIANZA + Canali.COMUNICAZIONI + Canali.PROVA)
            .filter { Canali.spento(contesto, it) }
            .map { Canali.canale(contesto, it)?.name?.toString() ?: it }
        // A channel that Canali.canale cannot resolve is listed by its id instead of its name.
        if (spenti.isEmpty()) {
            Voce(t("notifiche.impostazioni.canali_accesi"))
        } else {
            Voce(t("notifiche.impostazioni.canali_spenti").replace("{canali}", spenti.joinToString(", ")))
        }

        Voce(t(
            if (Canali.scavalcaNonDisturbare(contesto)) "notifiche.impostazioni.non_disturbare_scavalcato"
            else "notifiche.impostazioni.non_disturbare_non_scavalcato"
        ))

        // Each entry is shown as its own line under the warning. An empty list selects the
        // positive message.
        val differenze = Canali.differenzeMancantiDellaProva(contesto)
        if (differenze.isEmpty()) {
            Voce(t("notifiche.impostazioni.prova_distinguibile"))
        } else {
            Voce(t("notifiche.impostazioni.prova_non_distinguibile"))
            differenze.forEach { Voce(it) }
        }

        Voce(t(
            if (Notificatore.schermoInteroConcesso(contesto)) "notifiche.impostazioni.schermo_intero_concesso"
            else "notifiche.impostazioni.schermo_intero_negato"
        ))

        TastoGrande(testo = t("notifiche.impostazioni.chiudi"), colore = colori.azione, onClick = onChiudi)
    }
}

@Composable
private fun Voce(testo: String) {
    Text(
        text = testo,
        modifier = Modifier.fillMaxWidth().daLeggere(testo),
        color = LocalColoriSismo.current.testo,
        style = MaterialTheme.typography.bodyLarge,
    )
}
