package com.sellalin.sismo.prova

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import com.google.firebase.messaging.RemoteMessage
import com.sellalin.sismo.MainActivity
import com.sellalin.sismo.notifiche.ServizioMessaggiPush
import com.sellalin.sismo.ui.common.Impostazioni
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.Locale
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * La parte dell'ospite (qui Robolectric fa da telefono): posizione e luogo del dispositivo,
 * permessi concessi come da chi tocca "Consenti", messaggi push consegnati come fa il sistema,
 * testi sullo schermo e fotografia dello schermo. Usata dai test e dal comando di avvio.
 */
object Ospite {

    private val contesto: Context get() = ApplicationProvider.getApplicationContext()

    /** Il distributore degli effetti della regola in corso, che [RiprendiEffetti] fa girare. */
    private var effetti = StandardTestDispatcher()

    /**
     * La regola di Compose: gli effetti riprendono sul filo principale, come sul telefono, e non
     * sul filo che li risveglia (per esempio dopo `withContext(Dispatchers.IO)`).
     */
    @OptIn(ExperimentalTestApi::class)
    fun regola(): ComposeTestRule {
        effetti = StandardTestDispatcher()
        IdlingRegistry.getInstance().register(RiprendiEffetti)
        return createEmptyComposeRule(effetti)
    }

    /**
     * Le attese della regola sotto Robolectric non fanno girare da sole gli effetti in coda:
     * li fa girare questa risorsa, che Robolectric interroga sul filo principale a ogni attesa, e
     * poi ne applica le scritture come fa il telefono dopo il lavoro di quel filo.
     */
    private object RiprendiEffetti : IdlingResource {
        override fun getName() = "effetti"
        override fun isIdleNow() = true.also { effetti.scheduler.runCurrent(); Snapshot.sendApplyNotifications() }
        override fun registerIdleTransitionCallback(richiamo: IdlingResource.ResourceCallback?) = Unit
    }

    /** Il primo avvio e' gia' fatto: onesta' letta, notifiche e posizione spiegate. */
    fun saltaPrimoAvvio() {
        Impostazioni.segnaOnestaLetta(contesto)
        Impostazioni.segnaNotificheSpiegate(contesto)
        Impostazioni.segnaPosizioneSpiegata(contesto)
    }

    /** Avvia MainActivity come fa il sistema, con la rotta data nell'extra "rotta". */
    fun avvia(rotta: String? = null): ActivityController<MainActivity> {
        val intento = Intent(contesto, MainActivity::class.java)
        rotta?.let { intento.putExtra(MainActivity.EXTRA_ROTTA, it) }
        return Robolectric.buildActivity(MainActivity::class.java, intento).setup()
    }

    /** Il dispositivo si trova qui; [luogo] e [regione] sono cio' che risponde la geocodifica. */
    fun mettiPosizione(latitudine: Double, longitudine: Double, luogo: String? = null, regione: String? = null) {
        GeocoderFinto.indirizzo = Address(Locale.ITALY).apply {
            this.latitude = latitudine
            this.longitude = longitudine
            locality = luogo
            adminArea = regione
            countryName = "Italia"
        }
        val manager = contesto.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val ombra = shadowOf(manager)
        for (fornitore in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            ombra.setProviderEnabled(fornitore, true)
            val punto = Location(fornitore).apply {
                this.latitude = latitudine
                this.longitude = longitudine
                accuracy = 20f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
            }
            ombra.setLastKnownLocation(fornitore, punto)
            ombra.simulateLocation(punto)
        }
    }

    /** Risponde "Consenti" all'ultima richiesta di permessi dell'attivita', se ce n'e' una nuova. */
    fun concediPermessiRichiesti(attivita: Activity) {
        val richiesta = shadowOf(attivita).lastRequestedPermission ?: return
        if (richiesta === ultimaRisposta) return
        ultimaRisposta = richiesta
        shadowOf(attivita.application).grantPermissions(*richiesta.requestedPermissions)
        attivita.onRequestPermissionsResult(
            richiesta.requestCode,
            richiesta.requestedPermissions,
            IntArray(richiesta.requestedPermissions.size),
        )
    }
    private var ultimaRisposta: Any? = null

    /** Consegna un messaggio push con il campo dati "segnale", come fa il sistema. */
    fun consegnaPush(segnale: String) {
        val servizio = Robolectric.buildService(ServizioMessaggiPush::class.java).create().get()
        servizio.onMessageReceived(RemoteMessage(Bundle().apply { putString("segnale", segnale) }))
    }

    /** Un gettone push nuovo, come lo consegna il sistema. */
    fun consegnaGettone(gettone: String) {
        Robolectric.buildService(ServizioMessaggiPush::class.java).create().get().onNewToken(gettone)
    }

    /** Tutti i testi sullo schermo, dall'alto in basso (testi, descrizioni, campi). */
    fun testiSulloSchermo(regola: ComposeTestRule): List<String> {
        val righe = mutableListOf<String>()
        fun visita(nodo: SemanticsNode) {
            nodo.config.getOrNull(SemanticsProperties.ContentDescription)?.let { righe += it }
            nodo.config.getOrNull(SemanticsProperties.Text)?.let { t -> righe += t.map { it.text } }
            nodo.config.getOrNull(SemanticsProperties.EditableText)?.let { righe += "[${it.text}]" }
            nodo.children.forEach(::visita)
        }
        regola.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false)
            .forEach(::visita)
        return righe.filter { it.isNotBlank() }
    }

    /** Fotografa la finestra dell'attivita' in un PNG (serve la grafica nativa). */
    fun fotografa(attivita: Activity, file: File) {
        val vista = attivita.window.decorView
        val foto = Bitmap.createBitmap(vista.width.coerceAtLeast(1), vista.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        vista.draw(Canvas(foto))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { foto.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** La geocodifica del telefono finto: risponde con l'indirizzo che [Ospite.mettiPosizione] ha dato. */
@Implements(Geocoder::class)
class GeocoderFinto {
    companion object {
        var indirizzo: Address? = null

        @JvmStatic
        @Implementation
        fun isPresent(): Boolean = true
    }

    @Implementation
    fun getFromLocation(latitudine: Double, longitudine: Double, quanti: Int): List<Address> =
        listOfNotNull(indirizzo)
}
