package app.calroren

import android.app.Application

import app.calroren.service.ErrorLog
import app.calroren.service.Notifications
import app.calroren.service.Uptime

class PaymentApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // Before anything else boots.
        ErrorLog.install(this)
        Uptime.noteStart(this)
        // Built after ErrorLog is installed, because the graph's scope records failures there.
        graph = AppGraph(this)
        Notifications.createChannels(this)
    }
}
