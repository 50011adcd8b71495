/*
 * Builds the body of the call modal in a column: an opening chosen by what is known of the region,
 * the verification date, then one button per emergency number and a close button. A tapped number
 * only hands its digits to onNumero.
 */
package com.sellalin.sismo.ui.common

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.dati.NumeroEmergenza
import com.sellalin.sismo.ui.theme.ColoriSismo

/** Il corpo esplicativo del modale ’’Chiama’’. */
@Composable
internal fun ColumnScope.PannelloChiamaContenuto(
    regione: String?,
    regioneSenzaCentrale: Boolean,
    dataVerifica: String,
    numeri: List<NumeroEmergenza>,
    c: ColoriSismo,
    altezzaChiudi: Dp,
    onChiudi: () -> Unit,
    onNumero: (String) -> Unit,
) {
    // L'apertura dipende dalla regione nota e dalla presenza della centrale unica.
    val apertura =
        when {
            // A null region is checked first, so regioneSenzaCentrale is ignored when the region
            // is unknown.
            regione == null -> t("interfaccia.chiama.regione_ignota")
            regioneSenzaCentrale -> t("interfaccia.chiama.senza_centrale_unica")
            else -> t("interfaccia.chiama.con_centrale_unica")
        }
    Paragrafo(apertura)
    Paragrafo(t("interfaccia.chiama.verificato_il") + " " + dataVerifica)
    Paragrafo(t("interfaccia.chiama.prepara"))

    Spacer(Modifier.height(8.dp))
    // Buttons follow the list order, and a primary number gets the alarm colour and the highlight
    // while the others get the action colour. An empty list leaves just the close button.
    for (numero in numeri) {
        TastoGrande(
            testo = numero.numero + "  " + numero.chi,
            colore = if (numero.primario) c.allarme else c.azione,
            descrizione = numero.numero + ". " + numero.chi,
            evidenziato = numero.primario,
            onClick = { onNumero(numero.numero) },
        )
    }
    Spacer(Modifier.height(8.dp))
    TastoGrande(t("interfaccia.tasti.chiudi"), c.azione, evidenziato = false, altezza = altezzaChiudi, onClick = onChiudi)
}
