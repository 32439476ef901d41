/*
 * Shows a done tick once battery use is unrestricted, otherwise an Allow button that opens the
 * system screen for it.
 */
package app.calroren.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.calroren.service.Health

internal class BatteryUnrestrictedContent(private val health: Health, private val context: Context) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    if (health.batteryUnrestricted) {
      DoneTick()
    } else {
      // Keyed on context so recompositions reuse one click lambda.
      val onAllow = remember(context) { { SystemScreens.batteryUnrestricted(context) } }
      AppButton("Allow", onAllow, style = ButtonStyle.Secondary)
    }
  }
}
