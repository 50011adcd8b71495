package com.sellalin.sismo.ui.screens.preparazione

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

object ComposableSingletonsS22ScosseQuiKt {
  /**
   * Fills {giorni} from FINESTRA_GIORNI; the radius is hard-coded as "15" rather than passed in.
   */
  internal var lambda_1: @Composable ColumnScope.() -> Unit = {
                    TitoloSezione(
                        dalCatalogo("scosse_qui.nessuna")
                            .replace("{giorni}", FINESTRA_GIORNI)
                            .replace("{raggio}", "15")
                    )
            }

  /**
   * Same text as lambda_1, so any wording or radius change must be made in both.
   */
  internal var lambda_2: @Composable ColumnScope.() -> Unit = {
                    TitoloSezione(
                        dalCatalogo("scosse_qui.nessuna")
                            .replace("{giorni}", FINESTRA_GIORNI)
                            .replace("{raggio}", "15")
                    )
            }
}
