package com.sellalin.sismo.ui.common

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Permessi di sistema usati dall'app.
 */
object Permessi {
    const val MICROFONO = Manifest.permission.RECORD_AUDIO

    const val POSIZIONE_APPROSSIMATA = Manifest.permission.ACCESS_COARSE_LOCATION
    const val POSIZIONE_PRECISA = Manifest.permission.ACCESS_FINE_LOCATION

    /** Le notifiche: null prima di Android 13, dove il permesso non esiste. */
    val NOTIFICHE: String? = if (Build.VERSION.SDK_INT >= 33)
        Manifest.permission.POST_NOTIFICATIONS else null

    /**
     * Denied and never-asked permissions both give false.
     */
    fun concesso(contesto: Context, permesso: String): Boolean =
        contesto.checkSelfPermission(permesso) == PackageManager.PERMISSION_GRANTED
}
