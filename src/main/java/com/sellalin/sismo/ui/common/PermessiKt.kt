@file:JvmName("PermessiKt")

package com.sellalin.sismo.ui.common

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Spiega a cosa serve un permesso e lo chiede; "non adesso" risponde
 * subito con un rifiuto.
 */
@Composable
fun SpiegaEChiediPermesso(
    permesso: String,
    chiaveSpiegazione: String,
    onEsito: (concesso: Boolean) -> Unit,
) {
    val c = LocalColoriSismo.current
    // The launcher has to be registered during composition, not inside the click handler.
    val richiedi = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concesso -> onEsito(concesso) }

    ImpalcaturaSchermata(titolo = t("interfaccia.permessi.titolo"), scorrevole = true) {
        Paragrafo(t(chiaveSpiegazione))
        Paragrafo(t("interfaccia.permessi.nota_generale"))

        Spacer(Modifier.height(8.dp))
        TastoGrande(testo = t("interfaccia.permessi.consenti"), colore = c.azione) {
            // The system may answer false at once, without showing a dialog, after repeated
            // refusals.
            richiedi.launch(permesso)
        }
        Spacer(Modifier.height(DISTANZA_TASTI))
        // Reports a refusal without asking the system, so no system dialog is shown or counted.
        TastoGrande(testo = t("interfaccia.permessi.non_adesso"), colore = c.azione, evidenziato = false) {
            onEsito(false)
        }
    }
}
