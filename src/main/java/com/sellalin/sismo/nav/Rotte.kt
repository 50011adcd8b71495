/*
 * Defines the route strings shared by navigation and the menus, plus the lists and sets that group
 * them. Several constants share a value, so the same screen can appear under different names. Each
 * grouping is an independent collection, and a route's membership in one says nothing about the
 * others. nome turns any route into its text key.
 */
package com.sellalin.sismo.nav

import com.sellalin.sismo.ui.common.t

/**
 * Le rotte dell'app.
 */
object Rotte {

    const val S1_EVENTO = "S1"
    const val S2_CHE_FACCIO_ADESSO = "S2"

    const val S3_STO_TREMANDO = "S3"
    const val S4_FERITI = "S4"
    const val S5_SONO_INTRAPPOLATO = "S5"
    const val S6_GAS_E_FUOCO = "S6"
    const val S7_DOVE_VADO = "S7"
    const val S8_COSTA = "S8"
    const val S9_POLVERE = "S9"
    const val S11_LE_ALTRE_SCOSSE = "S11"
    const val S12_COMUNICAZIONI_UFFICIALI = "S12"
    const val S10_CERCO_UNA_PERSONA = "S10"
    const val CHIEDI = "CHIEDI"

    /**
     * Pairs S5 and S7 with the inclusive range 3..4, so values 3 and 4 both fall inside.
     */
    val livelliCheAprono = mapOf(
        S5_SONO_INTRAPPOLATO to 3..4,
        S7_DOVE_VADO to 3..4,
    )

    // Prima, in tempo di pace.
    const val CHI_E = "CHI_E"
    /**
     * Same value as S2_CHE_FACCIO_ADESSO. The peace-time menu and the emergency screens therefore
     * open the same route.
     */
    const val DOPO_LA_SCOSSA = "S2"
    const val BACHECA = "BACHECA"
    const val S13_PUNTI_SICURI_DI_CASA_MIA = "S13"
    const val S15_PIANO_DI_FAMIGLIA = "S15"
    const val S14_IL_KIT = "S14"
    const val S16_AREE_DEL_MIO_COMUNE = "S16"
    const val S17_DOVE_ABITO = "S17"
    const val S18_IMPARA = "S18"
    const val S20_PROVA_GENERALE = "S20"
    const val SIMULAZIONE = "SIMULAZIONE"
    const val S21_CANALI_UFFICIALI = "S21"

    const val COMUNICAZIONI_GESTORE = "GESTORE"

    const val AVVERTENZE = "AVVERTENZE"

    const val AVVISI = "AVVISI"

    const val PACE = "PACE"
    const val S22_SCOSSE_QUI = "S22"
    const val S19_CHE_COSA_NON_SAPPIAMO = "S19"

    const val S23_METEO = "S23"

    /** Le rotte del tempo di pace, in ordine. */
    val inTempoDiPace = listOf(
        DOPO_LA_SCOSSA,
        S16_AREE_DEL_MIO_COMUNE,
        S22_SCOSSE_QUI,
        S23_METEO,
        AVVISI,
        S13_PUNTI_SICURI_DI_CASA_MIA,
        S15_PIANO_DI_FAMIGLIA,
        S14_IL_KIT,
        COMUNICAZIONI_GESTORE,
        BACHECA,
        S21_CANALI_UFFICIALI,
        S17_DOVE_ABITO,
        S18_IMPARA,
        S20_PROVA_GENERALE,
        SIMULAZIONE,
        S19_CHE_COSA_NON_SAPPIAMO,
        AVVERTENZE,
    )

    /**
     * S10 and S12 appear in daCheFaccioAdesso but not here, so eEmergenza is false for them.
     */
    private val acute = setOf(
        S1_EVENTO,
        S2_CHE_FACCIO_ADESSO,
        S3_STO_TREMANDO,
        S4_FERITI,
        S5_SONO_INTRAPPOLATO,
        S6_GAS_E_FUOCO,
        S7_DOVE_VADO,
        S8_COSTA,
        S9_POLVERE,
        S11_LE_ALTRE_SCOSSE,
    )

    /**
     * A set lookup, so the check costs the same for any route string.
     */
    fun eEmergenza(rotta: String): Boolean = rotta in acute

    /** Le schermate elencate a partire da [S2_CHE_FACCIO_ADESSO]. */
    val daCheFaccioAdesso = listOf(
        S1_EVENTO,
        S4_FERITI,
        S5_SONO_INTRAPPOLATO,
        S6_GAS_E_FUOCO,
        S7_DOVE_VADO,
        S8_COSTA,
        S9_POLVERE,
        S3_STO_TREMANDO,
        S11_LE_ALTRE_SCOSSE,
        S12_COMUNICAZIONI_UFFICIALI,
        S10_CERCO_UNA_PERSONA,
    )

    /**
     * Thirty routes. CHI_E is not among them.
     */
    val tutte = listOf(
        PACE,
        S1_EVENTO,
        S2_CHE_FACCIO_ADESSO,
        S3_STO_TREMANDO,
        S4_FERITI,
        S5_SONO_INTRAPPOLATO,
        S6_GAS_E_FUOCO,
        S7_DOVE_VADO,
        S8_COSTA,
        S9_POLVERE,
        S10_CERCO_UNA_PERSONA,
        S11_LE_ALTRE_SCOSSE,
        S12_COMUNICAZIONI_UFFICIALI,
        S13_PUNTI_SICURI_DI_CASA_MIA,
        S14_IL_KIT,
        S15_PIANO_DI_FAMIGLIA,
        S16_AREE_DEL_MIO_COMUNE,
        S17_DOVE_ABITO,
        S18_IMPARA,
        S19_CHE_COSA_NON_SAPPIAMO,
        S20_PROVA_GENERALE,
        SIMULAZIONE,
        S21_CANALI_UFFICIALI,
        S22_SCOSSE_QUI,
        S23_METEO,
        CHIEDI,
        BACHECA,
        COMUNICAZIONI_GESTORE,
        AVVISI,
        AVVERTENZE,
    )

    /**
     * Builds the key from the raw route string, so routes that share a value, such as
     * DOPO_LA_SCOSSA and S2_CHE_FACCIO_ADESSO, get the same name.
     */
    fun nome(rotta: String): String = t("interfaccia.schermate.$rotta")
}
