/*
 * Holds one lazily built ToneGenerator: load creates it, and the play and stop calls do nothing
 * until then. release frees it, so a later load builds another.
 */
package helpers

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator

/** The self-timer's sounds, from the framework's tone generator. */
class CountdownBeeper(context: Context) {
    private var tones: ToneGenerator? = null

    fun load() {
        // If the generator can't be created, tones stays null and the timer runs silently.
        if (tones == null) tones = try {
            ToneGenerator(AudioManager.STREAM_MUSIC, 80)
        } catch (e: RuntimeException) {
            null
        }
    }

    fun playTick() {
        tones?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
    }

    fun playFinalBeep() {
        tones?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000)
    }

    fun stop() {
        tones?.stopTone()
    }

    fun release() {
        tones?.release()
        tones = null
    }
}
