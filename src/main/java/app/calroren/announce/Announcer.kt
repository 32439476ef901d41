/*
 * Queues payment and text announcements and plays them one at a time on a single coroutine.
 * Recorded Dhivehi clips are used when every clip needed is present in assets, and text-to-speech
 * otherwise. Callers enqueue through announce or speakText, and the loop started in init drains
 * the channel and calls play, which chimes, repeats large payments and sends each copy to clip
 * playback or to speak. Speech results come back from the engine's progress listener through the
 * pending map, keyed by utterance id. A failed utterance triggers restartEngine, which replaces
 * the engine reference so later calls use the new instance.
 */
package app.calroren.announce

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Log
import app.calroren.core.PaymentEvent
import app.calroren.core.Speech
import app.calroren.core.VoiceLanguage
import app.calroren.data.AppSettings
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Plays payment announcements and repeats.
 *
 * If text-to-speech stops answering, the engine is reconnected (at most once every
 * 20 seconds) instead of leaving all future announcements silently waiting.
 */
class Announcer(private val context: Context, scope: CoroutineScope) {
    /**
     * Unlimited capacity means trySend does not fail for lack of room, so callers never wait; the
     * single loop in init plays items in the order they were sent.
     */
    private val queue = Channel<Item>(Channel.UNLIMITED)
    /**
     * Holds one deferred per queued utterance. finish removes and completes it, and speakOnce
     * removes it itself when queuing fails or the 30-second wait runs out, so entries do not pile
     * up.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<Boolean>>()
    private val _ttsStatus = MutableStateFlow<String?>(null)
    val ttsStatus: StateFlow<String?> = _ttsStatus
    /**
     * Time of the last reconnect. It starts at 0, so the first restart is always allowed.
     */
    private var lastEngineRestart = 0L

    private val alarmAttributes: AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * tts is lateinit because the constructor's init callback must already refer to this Engine
     * before the TextToSpeech instance exists.
     */
    private class Engine(val ready: CompletableDeferred<Boolean>) {
        lateinit var tts: TextToSpeech
    }

    @Volatile
    private var engine: Engine = startEngine()

    private sealed interface Item {
        val settings: AppSettings

        data class Payment(
            val event: PaymentEvent,
            override val settings: AppSettings,
            /** When set, the payment is announced as an earlier one. */
            val lateAt: String? = null,
        ) : Item

        data class Text(val text: String, override val settings: AppSettings) : Item
    }

    /**
     * Keys are file names without their extension and values are asset paths. The directory is
     * listed on first use only.
     */
    val dhivehiClips: Map<String, String> by lazy { findDhivehiClips() }

    init {
        // This is the only consumer. A failure in one item is logged and the loop goes on to the
        // next, so one bad announcement does not stop the others.
        scope.launch {
            for (item in queue) {
                try {
                    play(item)
                } catch (error: Throwable) {
                    Log.e(TAG, "Announcement failed", error)
                }
            }
        }
    }

    fun announce(event: PaymentEvent, settings: AppSettings, lateAt: String? = null) {
        queue.trySend(Item.Payment(event, settings, lateAt))
    }

    fun speakText(text: String, settings: AppSettings) {
        queue.trySend(Item.Text(text, settings))
    }

    private fun startEngine(): Engine {
        val candidate = Engine(CompletableDeferred())
        // The callback can run after a newer engine has replaced this one; capturing candidate
        // keeps a late init from completing any deferred but its own.
        candidate.tts = TextToSpeech(context.applicationContext) { status ->
            onTtsInit(candidate, status)
        }
        return candidate
    }

    private fun restartEngine() {
        val now = System.currentTimeMillis()
        // Throttles reconnects. For example, after a restart at t=0, a failure at t=15 s returns
        // here, and the retry in speak runs on the same engine.
        if (now - lastEngineRestart < 20_000L) return
        lastEngineRestart = now
        Log.w(TAG, "Text-to-speech stopped answering: reconnecting")
        val stuck = engine
        runCatching { stuck.tts.shutdown() }
        // Completing with false lets anything waiting on the old engine give up at once rather
        // than after the 10-second wait; it has no effect if init already completed the deferred.
        stuck.ready.complete(false)
        engine = startEngine()
    }

    private fun onTtsInit(candidate: Engine, status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            _ttsStatus.value = "Text-to-speech engine failed to start"
            candidate.ready.complete(false)
            return
        }
        val tts = candidate.tts
        tts.setAudioAttributes(alarmAttributes)
        val wanted = listOf(Locale.UK, Locale.US, Locale.ENGLISH)
        // Takes the first locale in the list that is at least LANG_AVAILABLE. If none matches,
        // only the status message changes: the language is left as it was and the engine is still
        // marked ready.
        val available = wanted.firstOrNull { tts.isLanguageAvailable(it) >= TextToSpeech.LANG_AVAILABLE }
        if (available == null) {
            _ttsStatus.value = "English voice not installed. Install it in Android's text-to-speech settings."
        } else {
            tts.language = available
            _ttsStatus.value = "ok"
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = finish(utteranceId, false)

            override fun onError(utteranceId: String?, errorCode: Int) = finish(utteranceId, false)

            // A stopped utterance counts as success, so an interruption does not lead to a
            // reconnect.
            override fun onStop(utteranceId: String?, interrupted: Boolean) = finish(utteranceId, true)

            override fun onDone(utteranceId: String?) = finish(utteranceId, true)
        })
        candidate.ready.complete(true)
    }

    private fun finish(utteranceId: String?, success: Boolean) {
        // Ids that are unknown or already removed, such as a callback arriving after the wait
        // timed out, are ignored.
        if (utteranceId != null) pending.remove(utteranceId)?.complete(success)
    }

    private suspend fun play(item: Item) {
        val settings = item.settings
        // For example, repeatAboveMinor 50000 with an amount of 75000 gives two copies. A
        // threshold of 0 turns repeating off, and text items always play once.
        val copies = if (item is Item.Payment &&
            settings.repeatAboveMinor > 0 &&
            item.event.amountMinor >= settings.repeatAboveMinor
        ) {
            2
        } else {
            1
        }
        // The chime plays once, before all copies.
        if (settings.chime) chime(settings.volume)

        repeat(copies) { index ->
            if (index > 0) delay(700)
            when (item) {
                is Item.Payment -> {
                    val event = item.event
                    val clips =
                        Speech.dhivehiClips(event.amountMinor, event.currency).let { plan ->
                            // A late alert replaces the first clip with the "earlier_payment" clip.
                            if (item.lateAt == null) plan else listOf(Speech.EARLIER_PAYMENT_CLIP) + plan.drop(1)
                        }
                    // All or nothing: if even one clip is missing, the whole announcement is
                    // spoken in English instead of mixing clips with speech.
                    if (settings.language == VoiceLanguage.DHIVEHI && clips.all { it in dhivehiClips }) {
                        playClips(clips.map { dhivehiClips.getValue(it) }, settings.volume)
                    } else {
                        val text = item.lateAt?.let {
                            Speech.englishLateSentence(event, settings.speakSender, it)
                        } ?: Speech.englishSentence(event, settings.speakSender)
                        speak(text, settings)
                    }
                }
                is Item.Text -> speak(item.text, settings)
            }
        }
    }

    private suspend fun speak(text: String, settings: AppSettings) {
        // One retry after a reconnect. Its result is ignored, so an item that fails twice stays
        // unspoken.
        if (speakOnce(text, settings)) return

        restartEngine()
        speakOnce(text, settings)
    }

    private suspend fun speakOnce(text: String, settings: AppSettings): Boolean {
        val current = engine
        // A false result from init and the 10-second timeout both count as failure here.
        if (withTimeoutOrNull(10_000) { current.ready.await() } != true) return false

        val id = UUID.randomUUID().toString()
        val completion = CompletableDeferred<Boolean>()
        pending[id] = completion
        // An exception, for example from an engine already shut down, or any result other than
        // SUCCESS counts as not queued.
        val queued =
            runCatching {
                current.tts.setSpeechRate(settings.speechRate)
                val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, settings.volume) }
                current.tts.speak(text, TextToSpeech.QUEUE_ADD, params, id) == TextToSpeech.SUCCESS
            }.getOrDefault(false)
        if (!queued) {
            pending.remove(id)
            return false
        }
        // On timeout the entry is removed here, because no listener call will remove it later.
        val finished = withTimeoutOrNull(30_000) { completion.await() }
        if (finished == null) pending.remove(id)
        // A timeout gives null, which counts as success. Only an explicit error returns false and
        // leads to a reconnect.
        return finished != false
    }

    private suspend fun chime(volume: Float) {
        val tone =
            runCatching { ToneGenerator(AudioManager.STREAM_ALARM, (volume * 100).toInt().coerceIn(1, 100)) }
                .getOrNull()
                ?: return
        try {
            tone.startTone(ToneGenerator.TONE_PROP_BEEP2, 350)
            // The 500 ms wait is longer than the 350 ms tone, so the tone ends before release.
            delay(500)
        } finally {
            tone.release()
        }
    }

    private suspend fun playClips(paths: List<String>, volume: Float) {
        for (path in paths) playClip(path, volume)
    }

    private suspend fun playClip(path: String, volume: Float) {
        withContext(Dispatchers.Main) {
            val player = MediaPlayer()
            try {
                context.assets.openFd(path).use { description ->
                    player.setDataSource(
                        description.fileDescriptor,
                        description.startOffset,
                        description.length,
                    )
                }
                player.setAudioAttributes(alarmAttributes)
                player.setVolume(volume, volume)
                // prepare is synchronous, so the clip is ready before start is called.
                player.prepare()

                // Each clip is capped at 10 seconds. The error listener also resumes, so a clip
                // that fails lets the following clips play.
                withTimeoutOrNull(10_000) {
                    suspendCancellableCoroutine<Unit> { continuation ->
                        player.setOnCompletionListener {
                            if (continuation.isActive) continuation.resume(Unit)
                        }
                        player.setOnErrorListener { _, _, _ ->
                            if (continuation.isActive) continuation.resume(Unit)
                            true
                        }
                        player.start()
                    }
                }
            } catch (error: Exception) {
                // Errors while opening or preparing a clip are logged, and playClips moves on to
                // the next path.
                Log.w(TAG, "Could not play $path", error)
            } finally {
                player.release()
            }
        }
    }

    val missingDhivehiClips: List<String>
        get() = Speech.allDhivehiClips.filter { it !in dhivehiClips }

    private fun findDhivehiClips(): Map<String, String> {
        // A missing directory or an exception gives an empty list, so Dhivehi announcements fall
        // back to English speech.
        val names = runCatching { context.assets.list(CLIP_DIR)?.toList() }.getOrDefault(emptyList()).orEmpty()
        return names
            .filter { name -> AUDIO_EXTENSIONS.any { name.endsWith(".$it", ignoreCase = true) } }
            .associate { name -> name.substringBeforeLast('.') to "$CLIP_DIR/$name" }
    }

    private companion object {
        const val TAG = "Announcer"
        const val CLIP_DIR = "dhivehi"
        val AUDIO_EXTENSIONS = listOf("ogg", "mp3", "wav", "m4a")
    }
}
