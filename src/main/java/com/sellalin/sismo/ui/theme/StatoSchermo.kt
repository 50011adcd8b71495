package com.sellalin.sismo.ui.theme

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Calendar

class StatoSchermo {

    var scelta by mutableStateOf(SceltaSchermo.AUTOMATICO)
        private set

    /** Modalità che il sensore e l'ora fissano, quando l'automatico è acceso */
    var daSensore by mutableStateOf(ModoSchermo.SOLE)
        private set

    /** Dice se il sensore di luce c'è davvero o no */
    var sensorePresente by mutableStateOf(false)
        private set

    val modo: ModoSchermo
        get() = when (scelta) {
            // The sensor counts only here. daSensore keeps updating even under a manual choice.
            SceltaSchermo.AUTOMATICO -> daSensore
            SceltaSchermo.SOLE -> ModoSchermo.SOLE
            SceltaSchermo.BUIO -> ModoSchermo.BUIO
            SceltaSchermo.NOTTE_ROSSA -> ModoSchermo.NOTTE_ROSSA
        }

    val eAutomatico: Boolean get() = scelta == SceltaSchermo.AUTOMATICO

    private var ultimoCambioMs = 0L

    fun scegli(nuova: SceltaSchermo) { scelta = nuova }

    fun dichiaraSensore(presente: Boolean) { sensorePresente = presente }

    fun leggiLuce(lux: Float) {
        // Molta luce: tema sole per forza
        if (lux >= LUX_ENTRA_SOLE) { applica(ModoSchermo.SOLE); return }
        // Praticamente buio pesto: tema buio
        if (lux <= LUX_ENTRA_BUIO) { applica(ModoSchermo.BUIO); return }

        // Fascia di mezzo: entro le soglie d'uscita tiene il tema di prima, altrimenti decide l'ora
        applica(
            when (daSensore) {
                // Hysteresis: from SOLE, 800 lux keeps SOLE and 500 falls back to the hour. From
                // BUIO, 30 lux keeps BUIO.
                ModoSchermo.SOLE -> if (lux >= LUX_ESCE_SOLE) ModoSchermo.SOLE else daOra()
                else -> if (lux <= LUX_ESCE_BUIO) ModoSchermo.BUIO else daOra()
            },
        )
    }

    /** Quando il sensore non c'è, decide l'ora da sola */
    fun leggiSoloOra() { applica(daOra()) }

    private fun daOra(): ModoSchermo {
        val ora = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return if (ora in ORA_CHIARA) ModoSchermo.SOLE else ModoSchermo.BUIO
    }

    /**
     * Cambia tema solo se è passata almeno la pausa minima dall'ultimo cambio.
     */
    private fun applica(nuovo: ModoSchermo) {
        // Asking for the mode already shown is not a change, so it neither waits for the pause nor
        // restarts it.
        if (nuovo == daSensore) return
        val orologio = SystemClock.elapsedRealtime()

        // Zero means no change has happened yet, so the first switch is immediate. A refused
        // switch is not queued: a later reading has to ask again.
        if (ultimoCambioMs != 0L && orologio - ultimoCambioMs < PAUSA_MINIMA_MS) return

        ultimoCambioMs = orologio
        daSensore = nuovo
    }

    companion object {
        const val LUX_ENTRA_SOLE = 1500f
        const val LUX_ESCE_SOLE = 600f
        const val LUX_ENTRA_BUIO = 10f
        const val LUX_ESCE_BUIO = 40f
        /**
         * The range is inclusive, so 18:59 is still SOLE and 19:00 is BUIO.
         */
        val ORA_CHIARA = 7..18
        const val PAUSA_MINIMA_MS = 20_000L
    }

}
