/*
 * Checks whether the app holds a system permission, and shows a screen that explains one
 * permission before asking for it. The screen registers a permission-request launcher: the consent
 * button opens the system dialog and its answer goes to onEsito, while the decline button calls
 * onEsito(false) without opening any dialog.
 */
package com.sellalin.sismo.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.theme.LocalColoriSismo

/**
 * Permessi di sistema usati dall'app.
 */
object Permessi {
    const val MICROFONO = Manifest.permission.RECORD_AUDIO

    const val POSIZIONE_APPROSSIMATA = Manifest.permission.ACCESS_COARSE_LOCATION
    const val POSIZIONE_PRECISA = Manifest.permission.ACCESS_FINE_LOCATION

    /** Le notifiche: null prima di Android 13, dove il permesso non esiste. */
    val NOTIFICHE: String? = if (Build.VERSION.SDK_INT >= 33)
        /**
         * concesso takes a non-null String, so callers must handle the null case on older versions
         * before checking or requesting notifications.
         */
        Manifest.permission.POST_NOTIFICATIONS else null

    fun concesso(contesto: Context, permesso: String): Boolean =
        contesto.checkSelfPermission(permesso) == PackageManager.PERMISSION_GRANTED
}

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
    // The launcher is remembered across recompositions, and its callback reports only the user's
    // answer in the system dialog.
    val richiedi = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { concesso -> onEsito(concesso) }

    ImpalcaturaSchermata(titolo = t("interfaccia.permessi.titolo"), scorrevole = true) {
        Paragrafo(t(chiaveSpiegazione))
        Paragrafo(t("interfaccia.permessi.nota_generale"))

        Spacer(Modifier.height(8.dp))
        TastoGrande(testo = t("interfaccia.permessi.consenti"), colore = c.azione) {
            richiedi.launch(permesso)
        }
        Spacer(Modifier.height(DISTANZA_TASTI))
        // Declining never opens the system dialog, so the system records no refusal.
        TastoGrande(testo = t("interfaccia.permessi.non_adesso"), colore = c.azione, evidenziato = false) {
            onEsito(false)
        }
    }
}
