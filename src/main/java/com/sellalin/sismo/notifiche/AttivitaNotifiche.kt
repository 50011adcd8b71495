/*
 * Starts an activity that shows the notifications screen. Before any content is drawn, it loads
 * the texts, opens the local archive and creates the channels. The screen's callback calls
 * finish() to close the activity.
 */
package com.sellalin.sismo.notifiche

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.sellalin.sismo.dati.ArchivioLocale
import com.sellalin.sismo.dati.CatalogoTesti
import com.sellalin.sismo.ui.common.DentroLeAreeDiSistema
import com.sellalin.sismo.ui.theme.TemaSismo
import com.sellalin.sismo.ui.theme.ricordaStatoSchermo

/**
 * Carica testi, archivio e canali, poi mostra le notifiche.
 */
class AttivitaNotifiche : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // These three calls run before setContent, so the texts, archive and channels are already
        // set up when composition starts.
        CatalogoTesti.carica(applicationContext)
        ArchivioLocale.apri(applicationContext)
        Canali.crea(applicationContext)
        setContent {
            TemaSismo(ricordaStatoSchermo().modo) {
                DentroLeAreeDiSistema {
                    SchermataNotifiche { finish() }
                }
            }
        }
    }
}
