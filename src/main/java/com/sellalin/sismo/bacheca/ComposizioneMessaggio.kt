/*
 * Shows a form for writing a bulletin message in one of three lanes. Every field's text lives in
 * local Compose state. The two signature fields are always shown, and the lane-specific fields
 * come from the `when` on `corsia`. Tapping publish runs `valida` on the current values. If a
 * message comes back, it is shown in the form; otherwise a `BozzaMessaggio` of the trimmed values
 * goes to `onPubblica`. While `invioInCorso` is true, both buttons are disabled and the caller is
 * expected to clear that flag when sending ends.
 */
package com.sellalin.sismo.bacheca

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sellalin.sismo.ui.common.TastoGrande
import com.sellalin.sismo.ui.theme.LocalColoriSismo

@Composable
fun ComposizioneMessaggio(
    corsia: Corsia,
    comune: String,
    puoScrivere: Boolean,
    motivoBloccato: String?,
    invioInCorso: Boolean,
    onPubblica: (BozzaMessaggio) -> Unit,
    onAnnulla: () -> Unit,
) {
    val sismo = LocalColoriSismo.current
    // The onCambia caps drop an edit that would pass the limit, rather than cutting it
    // short, so a long paste leaves the field unchanged.
    var nome by remember { mutableStateOf("") }
    var recapito by remember { mutableStateOf("") }
    var testo by remember { mutableStateOf("") }
    var nomeCercato by remember { mutableStateOf("") }
    var legame by remember { mutableStateOf("") }
    var zona by remember { mutableStateOf("") }
    var contattoPubblico by remember { mutableStateOf("") }
    // Holds the last validation message; null hides the alarm notice.
    var erroreLocale by remember { mutableStateOf<String?>(null) }
    RiquadroBacheca(color = sismo.azione) {
        TitoloBacheca(dalCatalogo("bacheca.scrittura.apri") + " — " + dalCatalogo("bacheca.corsie.${corsia.chiave}.nome"))
        // The notice needs both conditions, so with `puoScrivere` false and no reason, the publish
        // button is simply disabled with nothing explaining why.
        if (!puoScrivere && motivoBloccato != null) {
            AvvisoBacheca(motivoBloccato, color = sismo.attenzione)
        }
        ParagrafoBacheca(dalCatalogo("bacheca.firma.spiegazione"))
        // Campi comuni
        CampoBacheca(
            etichetta = dalCatalogo("bacheca.firma.campo_nome"),
            valore = nome,
            onCambia = { if (it.length <= ConfigurazioneBacheca.NOME_MASSIMO_CARATTERI) nome = it },
        )
        CampoBacheca(
            etichetta = dalCatalogo("bacheca.firma.campo_recapito"),
            valore = recapito,
            onCambia = { if (it.length <= ConfigurazioneBacheca.RECAPITO_MASSIMO_CARATTERI) recapito = it },
        )
        // Campi specifici per corsia
        when (corsia) {
            // Both lanes share the text field, but `valida` requires text only for `AIUTO`, so a
            // `STO_BENE` message may go out with an empty text.
            Corsia.STO_BENE, Corsia.AIUTO -> {
                CampoBacheca(
                    etichetta = dalCatalogo("bacheca.scrittura.campo_testo"),
                    valore = testo,
                    onCambia = { if (it.length <= ConfigurazioneBacheca.TESTO_MASSIMO_CARATTERI) testo = it },
                    maxLines = 4,
                )
                // Shows the limit minus the current length, e.g. 10 typed characters leave the
                // limit minus 10. It cannot go negative because `onCambia` rejects longer text.
                RigaMinoreBacheca(dalCatalogo("bacheca.scrittura.caratteri_rimasti", "n", (ConfigurazioneBacheca.TESTO_MASSIMO_CARATTERI - testo.length).toString()))
            }
            Corsia.CERCO -> {
                CampoBacheca(
                    etichetta = dalCatalogo("bacheca.cerco_corsia.campo_nome_cercato"),
                    valore = nomeCercato,
                    onCambia = { if (it.length <= ConfigurazioneBacheca.NOME_MASSIMO_CARATTERI) nomeCercato = it },
                )
                CampoBacheca(
                    etichetta = dalCatalogo("bacheca.cerco_corsia.campo_legame"),
                    valore = legame,
                    onCambia = { if (it.length <= ConfigurazioneBacheca.LEGAME_MASSIMO_CARATTERI) legame = it },
                )
                CampoBacheca(
                    etichetta = dalCatalogo("bacheca.cerco_corsia.campo_zona"),
                    valore = zona,
                    onCambia = { if (it.length <= ConfigurazioneBacheca.ZONA_MASSIMA_CARATTERI) zona = it },
                )
                CampoBacheca(
                    etichetta = dalCatalogo("bacheca.cerco_corsia.campo_contatto_pubblico"),
                    valore = contattoPubblico,
                    onCambia = { if (it.length <= ConfigurazioneBacheca.RECAPITO_MASSIMO_CARATTERI) contattoPubblico = it },
                )
            }
        }
        // Errore locale
        erroreLocale?.let { err ->
            AvvisoBacheca(err, color = sismo.allarme)
        }
        Spacer(Modifier.height(4.dp))
        RigaMinoreBacheca(dalCatalogo("bacheca.scadenza.spiegazione", "ore", ConfigurazioneBacheca.ORE_DI_VITA_PROVA_LOCALE.toString()))
        Spacer(Modifier.height(4.dp))
        // The ellipsis added to the label marks a send in progress.
        TastoGrande(
            testo = if (invioInCorso) dalCatalogo("bacheca.scrittura.pubblica") + "…" else dalCatalogo("bacheca.scrittura.pubblica"),
            colore = sismo.azione,
            abilitato = puoScrivere && !invioInCorso,
        ) {
            // Clearing first means a fixed form no longer shows the previous failure once it
            // passes.
            erroreLocale = null
            val errore = valida(corsia, nome, recapito, testo, nomeCercato, legame, zona, contattoPubblico)
            if (errore != null) {
                erroreLocale = errore
                // Stops here without calling `onPubblica`, so nothing is sent while the form is
                // invalid.
                return@TastoGrande
            }
            // Every field is trimmed and sent, including those of other lanes, which stay empty
            // strings if never typed.
            onPubblica(
                BozzaMessaggio(
                    corsia = corsia,
                    comune = comune,
                    nome = nome.trim(),
                    recapito = recapito.trim(),
                    testo = testo.trim(),
                    nomeCercato = nomeCercato.trim(),
                    legame = legame.trim(),
                    zona = zona.trim(),
                    contattoPubblico = contattoPubblico.trim(),
                )
            )
        }
        TastoGrande(
            testo = dalCatalogo("bacheca.scrittura.annulla"),
            colore = sismo.azione,
            evidenziato = false,
            abilitato = !invioInCorso,
        ) {
            onAnnulla()
        }
    }
}

/**
 * Returns null when the draft is acceptable, else a catalogue message. The signature is checked
 * before the lane, so a missing signature hides any lane error.
 */
private fun valida(
    corsia: Corsia,
    nome: String,
    recapito: String,
    testo: String,
    nomeCercato: String,
    legame: String,
    zona: String,
    contattoPubblico: String,
): String? {
    // Lengths count after trimming, so a name of " A " becomes "A" with length 1 and fails, as
    // does a whitespace-only contact.
    if (nome.trim().length < 2 || recapito.trim().length < 3) {
        return dalCatalogo("bacheca.firma.manca")
    }
    return when (corsia) {
        // This lane needs only the signature.
        Corsia.STO_BENE -> null
        Corsia.AIUTO -> {
            if (testo.trim().length < 3) dalCatalogo("bacheca.scrittura.manca_testo") else null
        }
        Corsia.CERCO -> {
            // All four must pass together, and one short value (e.g. a 1-character zone) gives the
            // single combined message, without saying which field failed.
            val ok = nomeCercato.trim().length >= 2 &&
                legame.trim().length >= 2 &&
                zona.trim().length >= 2 &&
                contattoPubblico.trim().length >= 3
            if (!ok) dalCatalogo("bacheca.scrittura.manca_campi_cerco") else null
        }
    }
}
