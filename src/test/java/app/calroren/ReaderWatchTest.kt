/*
 * Checks on Robolectric's clock that KeepAliveService reacts to a notification listener that is
 * granted access but disconnected. It expects a reader-down alert as notification 2, the
 * not-reading text on notification 1, and the listener component left enabled.
 */
package app.calroren

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import app.calroren.listener.PaymentListenerService
import app.calroren.service.KeepAliveService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** KeepAliveService on Robolectric's clock: a listener that stays down past its grace period. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["app.calroren.service"])
class ReaderWatchTest {
    private val app: PaymentApp = ApplicationProvider.getApplicationContext()

    @Test fun listenerDownPastGraceIsRestartedAndReported() {
        freshSettings()
        val listener = ComponentName(app, PaymentListenerService::class.java)
        // Grants notification access by listing the listener component in secure settings.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
        // Reports the listener as dropped, which starts the grace period the service waits out.
        Robolectric.buildService(PaymentListenerService::class.java).create().get().onListenerDisconnected()
        Robolectric.buildService(KeepAliveService::class.java).create().startCommand(0, 1)
        val shade = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor("the reader-down alert") {
            // Each poll moves the main looper 10 seconds ahead, so the grace period passes without
            // real waiting.
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
            // Only the start of the alert text is compared, and a notification that is not there
            // yet counts as not done.
            shade.getNotification(2)?.extras?.getCharSequence(Notification.EXTRA_TEXT)
                ?.startsWith("Android stopped the notification reader") == true
        }
        // Notification 1 must then carry the not-reading status text.
        assertEquals("NOT reading bank notifications – tap to fix",
            shade.getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Turned off and on again, so Android binds it anew.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(listener))
    }
}
