package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsS15PianoFamigliaKt {
  /**
   * Heading and paragraph. Only the heading key sits under preparazione.piano_famiglia; the
   * paragraph key is top-level.
   */
  internal var lambda_1: @Composable ColumnScope.() -> Unit = {
                    TitoloSezione(
                        dalCatalogo("preparazione.piano_famiglia.titolo_fuori_zona")
                    )
                    Paragrafo(dalCatalogo("contatto_fuori_zona"))
            }

  /**
   * Same heading-plus-paragraph shape as lambda_1, for the written message section.
   */
  internal var lambda_2: @Composable ColumnScope.() -> Unit = {
                    TitoloSezione(
                        dalCatalogo("preparazione.piano_famiglia.titolo_messaggio_scritto")
                    )
                    Paragrafo(dalCatalogo("messaggio_scritto"))
            }
}
