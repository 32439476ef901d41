/*
 * Shows a done tick once notifications can be posted, otherwise an Allow button that asks for the
 * notification permission through the given launcher.
 */
package app.calroren.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import app.calroren.service.Health

internal class NotificationPermissionContent(private val health: Health, private val permission: ManagedActivityResultLauncher<String, Boolean>) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    if (health.canPostNotifications) {
      DoneTick()
    } else {
      // Keyed on the launcher so recompositions reuse one click lambda.
      val onAllow = remember(permission) { { permission.launch(Manifest.permission.POST_NOTIFICATIONS) } }
      AppButton("Allow", onAllow, style = ButtonStyle.Secondary)
    }
  }
}
