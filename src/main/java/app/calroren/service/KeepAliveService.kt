/*
 * Runs as a foreground service that ticks once a minute to watch the payment notification listener
 * and the link between paired phones. Each tick reads the current settings and branches by role.
 * The owner path checks notification access, rebinds or restarts the listener, sends heartbeats
 * and warns about long silences. The counter path checks each paired owner's last check-in and
 * reported status. Both paths rewrite the ongoing notification with id 1 and raise or clear
 * alerts, and a default-network callback triggers an early reconnect and heartbeat. Timestamps and
 * warned sets live only in this instance, so they start over whenever the service is recreated.
 */
package app.calroren.service

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.service.notification.NotificationListenerService
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import app.calroren.core.link.CheckIn
import app.calroren.core.link.OwnerStatus
import app.calroren.data.AppSettings
import app.calroren.data.Role
import app.calroren.graph
import app.calroren.link.PairingSide
import app.calroren.listener.PaymentListenerService
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class KeepAliveService : LifecycleService() {

    /** Set while the notification listener is believed to be down. */
    private var readerDownSince = 0L

    /** Last time we actually restarted the listener, to rate-limit it. */
    private var lastReaderToggleAt = 0L

    // When the owner heartbeat was last sent, and with which check-in interval.
    private var lastHeartbeatSentAt = 0L
    /**
     * Both heartbeat fields start at zero, so the first owner tick always finds a heartbeat due.
     */
    private var lastHeartbeatIntervalMs = 0L

    /** The network came back: check in now rather than waiting for the next tick. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Launching in lifecycleScope moves the work off the callback thread and cancels it once
        // the service is destroyed; runCatching keeps a failed reconnect from ending that
        // coroutine with an exception.
        override fun onAvailable(network: Network) {
            lifecycleScope.launch {
                runCatching { onNetworkBack() }
                    .onFailure { Log.w(TAG, "Network-back handling failed", it) }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        runCatching {
            getSystemService(ConnectivityManager::class.java)!!.registerDefaultNetworkCallback(networkCallback)
        }.onFailure { Log.w(TAG, "Could not watch the network", it) }
    }

    override fun onDestroy() {
        runCatching {
            // Failures are swallowed here, for example when registration in onCreate failed and
            // there is no callback to unregister.
            getSystemService(ConnectivityManager::class.java)!!.unregisterNetworkCallback(networkCallback)
        }
        super.onDestroy()
    }

    private suspend fun onNetworkBack() {
        val graph = this.graph
        // Keep the phone awake briefly while the link reconnects, and send the
        // owner check-in now unless one went out in the last 20 seconds.
        WakeGuard.hold(this, 30_000)
        graph.link.onNetworkAvailable()

        val settings = graph.settings.current()
        // Only an owner sends; with a heartbeat 15 s ago nothing is sent, while 25 s ago sends one
        // at once.
        if (settings.role == Role.OWNER && System.currentTimeMillis() - lastHeartbeatSentAt > 20_000) {
            sendOwnerHeartbeat(settings.checkInEveryMs)
        }
    }

    private var loopStarted = false

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The super call lets LifecycleService dispatch its start event to lifecycleScope.
        super.onStartCommand(intent, flags, startId)
        val notification = Notifications.listening(this, "Starting…")
        // From Android 14 a foreground service must name its type when it goes foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                1, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            startForeground(1, notification)
        }
        // onStartCommand runs on every start request, so this flag keeps a single tick loop per
        // service instance.
        if (!loopStarted) {
            loopStarted = true
            // Tick once a minute.
            lifecycleScope.launch {
                while (isActive) {
                    // A failing tick is only logged, and the loop waits and tries again a minute
                    // later.
                    runCatching { tick() }.onFailure { Log.e(TAG, "Health tick failed", it) }
                    delay(TICK_MILLIS)
                }
            }
        }
        // START_STICKY lets the system recreate the service after killing it; the new instance
        // starts a fresh loop.
        return START_STICKY
    }

    /** The listener has been disconnected for at least the grace period. */
    private fun readerDown(now: Long): Boolean =
        readerDownSince != 0L && !PaymentListenerService.connected &&
            now - readerDownSince >= READER_GRACE

    private suspend fun tick() {
        val settings = graph.settings.current()

        if (settings.role == Role.COUNTER) {
            counterTick(settings)
            return
        }

        // Any role other than COUNTER takes this path, but heartbeats inside it still require
        // OWNER.
        ownerTick(settings)
    }

    private suspend fun ownerTick(settings: AppSettings) {
        val graph = this.graph
        val health = Health.check(this)
        val status = graph.settings.status.first()
        val now = System.currentTimeMillis()

        // Access is granted but the listener is not connected.
        if (health.notificationAccess && !PaymentListenerService.connected) {
            // Only the first tick that sees the listener down sets the stamp, so the grace period
            // counts from first detection.
            if (readerDownSince == 0L) readerDownSince = now
            // Ask for a rebind; if the listener stays down past the grace period,
            // restart it, at most once every five minutes.
            NotificationListenerService.requestRebind(
                ComponentName(this, PaymentListenerService::class.java),
            )
            // Example: down first seen at 0 min; the tick at 1 min only rebinds, the tick at 2 min
            // restarts the listener, and the next restart cannot come before 7 min.
            if (now - readerDownSince >= READER_GRACE && now - lastReaderToggleAt >= 5 * 60_000) {
                lastReaderToggleAt = now
                toggleReader()
            }
        } else {
            // The alert is cleared once when the listener recovers. This branch also runs when
            // access is off, which resets the down timer; that alert is raised again below.
            if (readerDownSince != 0L) Notifications.clearAlert(this)
            readerDownSince = 0L
        }

        // Send the owner heartbeat when it is due or the check-in interval changed.
        val interval = settings.checkInEveryMs
        // Example with a 300,000 ms interval: a heartbeat goes out once 295 s have passed, so a
        // tick landing a few seconds early still counts as due.
        if (settings.role == Role.OWNER &&
            (now - lastHeartbeatSentAt >= interval - 5_000 || interval != lastHeartbeatIntervalMs)
        ) {
            sendOwnerHeartbeat(interval)
        }

        // Uses the stamp just updated above, so this is true only after a full grace period of
        // disconnection.
        val readerDown = readerDown(now)

        // Cases are checked in order, so missing access outranks a stopped reader, which outranks
        // the last-notification time.
        updateStatus(
            when {
                !health.notificationAccess -> "Notification access is OFF – tap to fix"
                readerDown -> "NOT reading bank notifications – tap to fix"
                status.lastBankNotificationAt == 0L -> "No bank notification seen yet"
                else -> "Last bank notification " +
                    DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(status.lastBankNotificationAt))
            },
        )

        // Both failure alerts return early, so the silence warning is only checked while the
        // reader works.
        if (!health.notificationAccess) {
            Notifications.alert(
                this,
                "Payments will NOT be announced",
                "Notification access was turned off. Open the app to turn it back on.",
            )
            return
        }

        if (readerDown) {
            Notifications.alert(
                this,
                "Payments will NOT be announced",
                "Android stopped the notification reader. Open EasyPOS Voice, or turn its notification access off and on. To stop it happening, allow Autostart and set battery use to No restrictions.",
            )
            return
        }

        if (!settings.heartbeatEnabled) return

        val cal = Calendar.getInstance()
        // Minutes since midnight, e.g. 14:30 gives 870; openingHours is tested against this value.
        val minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        val silenceMillis = settings.silenceHours * 3_600_000L
        // Whichever is freshest: a bank notification, or the listener connecting.
        val lastSign = maxOf(status.lastBankNotificationAt, status.listenerConnectedAt)
        // Example: silenceHours of 3 gives 10,800,000 ms.
        val silent = now - lastSign > silenceMillis
        if (minute !in settings.openingHours || !silent) return

        // Warn once per silence, not once per tick.
        if (now - graph.settings.heartbeatWarnedAt() > silenceMillis) {
            graph.settings.markHeartbeatWarned(now)
            Notifications.alert(
                this,
                "No bank notifications for ${settings.silenceHours}h",
                "The bank app may be logged out or its notifications turned off. Check it, and confirm recent payments in the bank app.",
            )
        }
    }

    private fun counterTick(settings: AppSettings) {
        val graph = this.graph
        val now = System.currentTimeMillis()
        val peers = graph.pairings.ofSide(PairingSide.COUNTER)

        if (peers.isEmpty()) {
            updateStatus("Not paired with an owner phone yet")
            return
        }

        val connected = graph.link.connected.value
        val unreachable = ArrayList<String>()

        for (peer in peers) {
            // Falling back to createdAt gives a new pairing a full silent window before it is
            // flagged.
            val seen = maxOf(peer.lastHeartbeatAt, peer.createdAt)
            val silent = now - seen > CheckIn.silentAfterMs(peer.ownerStatus)
            // Comparing with false means a peer with no status yet is not treated as crippled.
            val crippled = peer.ownerStatus?.notificationAccess == false

            if (!silent && !crippled) {
                // Forgetting a healthy peer lets a later outage alert again.
                ownerWarned.remove(peer.id)
                continue
            }
            unreachable += peer.peerName

            // Each outage of a peer raises one alert and one spoken warning, not one per tick.
            if (peer.id !in ownerWarned) {
                ownerWarned += peer.id
                val why = if (silent) "has not checked in since ${formatTime(seen)}" else
                    "can't read bank notifications"
                Notifications.alert(
                    this,
                    "Owner phone not connected",
                    "${peer.peerName} $why. Check payments in the bank app until it's fixed.",
                )
                // Also say it aloud at the counter.
                graph.announcer.speakText(
                    "Warning. The owner phone is not connected. Check payments in the bank app.",
                    settings,
                )
            }
        }

        updateStatus(
            when {
                unreachable.isNotEmpty() -> "Owner phone not connected – tap for details"
                // connected holds peer ids, so a peer missing from it is still being reconnected.
                peers.any { it.id !in connected } -> "Reconnecting…"
                else -> "Connected to " + peers.joinToString { it.peerName }
            },
        )
        // The alert is cleared only when no peer is silent or crippled.
        if (unreachable.isEmpty()) Notifications.clearAlert(this)
    }

    private val ownerWarned = mutableSetOf<String>()

    private fun toggleReader() {
        val component = ComponentName(this, PaymentListenerService::class.java)
        runCatching {
            // Disabling and re-enabling the listener component makes the system unbind it and,
            // with access still granted, bind it again; DONT_KILL_APP keeps this process running.
            packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
            packageManager.setComponentEnabledSetting(component,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        }.onFailure { Log.w(TAG, "Could not restart the notification listener", it) }
    }

    /**
     * Send the owner's status to the paired counter phones: whether bank
     * notifications can be read, the last one seen, and the check-in interval.
     */
    private suspend fun sendOwnerHeartbeat(intervalMs: Long) {
        val graph = this.graph
        // Stamps are set before the suspending calls, so a network-back event during the send
        // won't send again within 20 s.
        lastHeartbeatSentAt = System.currentTimeMillis()
        lastHeartbeatIntervalMs = intervalMs
        // While the reader has been down past the grace period, the counter is told access is off
        // and treats this owner as crippled.
        val notificationAccess = Health.hasNotificationAccess(this) &&
            !readerDown(System.currentTimeMillis())
        val status = graph.settings.status.first()
        graph.link.sendHeartbeat(
            OwnerStatus(
                notificationAccess,
                status.lastBankNotificationAt,
                intervalMs,
            ),
        )
    }

    private fun updateStatus(text: String) {
        // Reusing id 1, the foreground notification's id, replaces its text instead of posting a
        // second notification.
        getSystemService(NotificationManager::class.java)!!
            .notify(1, Notifications.listening(this, text))
    }

    private fun formatTime(at: Long): String =
        DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(at))

    companion object {
        private const val TAG = "KeepAliveService"
        private const val TICK_MILLIS = 60_000L
        // Two minutes of disconnection before the listener is reported down or restarted.
        private const val READER_GRACE = 2 * 60_000L

        /** Running at all means at least one half of the app still has a job. */
        fun shouldRun(context: Context): Boolean =
            Health.hasNotificationAccess(context) ||
                context.graph.pairings.ofSide(PairingSide.COUNTER).isNotEmpty()

        fun start(context: Context) {
            try {
                // Starting a foreground service can throw, for example when the system forbids it
                // from the background; the failure is only logged.
                ContextCompat.startForegroundService(context, Intent(context, KeepAliveService::class.java))
            } catch (e: Exception) {
                Log.w(TAG, "Could not start foreground service", e)
            }
        }

        fun stop(context: Context) {
            // Stopping ends the tick loop through lifecycleScope cancellation, and onDestroy drops
            // the network callback.
            context.stopService(Intent(context, KeepAliveService::class.java))
        }
    }
}
