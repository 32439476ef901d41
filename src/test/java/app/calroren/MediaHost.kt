package app.calroren

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * The host's media player: Robolectric's MediaPlayer plays only the sources it has been told about, and
 * its clock stands still unless a test moves it. Before each test and RunApp, every source (the Dhivehi
 * clips) is made a clip that plays through at once. Registered in META-INF/services.
 */
class MediaHost : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() =
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(0, 0) }
}
