/*
 * Plays a short beep and optional vibration as feedback for the activity it was built with. The
 * constructor runs refreshSettings(), which enables sound only in normal ringer mode and then
 * prepares a MediaPlayer for the raw beep resource. playFeedback() replays that player, and
 * onCompletion rewinds it. A player error releases the player and rebuilds it through
 * refreshSettings(); a dead media server finishes the activity instead. Methods touching the
 * player field are synchronized on this instance.
 */
package feedback

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Vibrator
import android.preference.PreferenceManager
import android.util.Log
import com.obrolio.android.qrcodeservice.R
import java.io.Closeable
import java.io.IOException

/**
 * Manages playing of beep sound and vibration.
 */
internal class BeepVibrator(private val activity: Activity) :
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Closeable {
    private var player: MediaPlayer? = null
    private var soundEnabled = false
    private var vibrateEnabled = false
    private fun createPlayer(context: Context): MediaPlayer? {
        val mediaPlayer = MediaPlayer()
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
        mediaPlayer.setOnCompletionListener(this)
        mediaPlayer.setOnErrorListener(this)
        return try {
            // The descriptor is closed once setDataSource returns. On IOException the half-built
            // player is released and null returned, so playFeedback() stays silent.
            val assetFileDescriptor = context.resources.openRawResourceFd(R.raw.beep)
            try {
                mediaPlayer.setDataSource(
                    assetFileDescriptor.fileDescriptor,
                    assetFileDescriptor.startOffset,
                    assetFileDescriptor.length
                )
            } finally {
                assetFileDescriptor.close()
            }
            // 0.10f scales each channel to a tenth of the stream volume.
            mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME)
            mediaPlayer.prepare()
            mediaPlayer
        } catch (ioe: IOException) {
            Log.w(TAG, ioe)
            mediaPlayer.release()
            null
        }
    }

    @Synchronized
    override fun close() {
        if (player != null) {
            player!!.release()
            player = null
        }
    }

    @Synchronized
    fun playFeedback() {
        if (soundEnabled) {
            if (player != null) {
                player!!.start()
            }
        }
        if (vibrateEnabled) {
            val vibrator = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(VIBRATE_DURATION)
        }
    }

    @Synchronized
    fun refreshSettings() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        soundEnabled = isRingerNormal(
            prefs, activity
        )
        vibrateEnabled = false
        // The player is built only once. Later calls keep it, and a null left by a failed
        // createPlayer is retried on the next call.
        if (soundEnabled && player == null) {
            // Makes the hardware volume keys adjust the music stream the beep plays on while this
            // activity is in front.
            activity.volumeControlStream =
                AudioManager.STREAM_MUSIC
            player = createPlayer(activity)
        }
    }

    /**
     * When the beep has finished playing, rewind to queue up another one.
     */
    override fun onCompletion(mp: MediaPlayer) {
        // Seeking back to zero lets the next start() play the whole beep again.
        mp.seekTo(0)
    }

    @Synchronized
    override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) { // media server died, so finish
            activity.finish()
        } else { // possibly media player error, so release and recreate
            mp.release()
            player = null
            refreshSettings()
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true
    }

    companion object {
        private val TAG = BeepVibrator::class.java.simpleName
        private const val VIBRATE_DURATION = 200L
        private const val BEEP_VOLUME = 0.10f

        private fun isRingerNormal(prefs: SharedPreferences, context: Context): Boolean {
            val audioService = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return audioService.ringerMode == AudioManager.RINGER_MODE_NORMAL
        }
    }

    init {
        refreshSettings()
    }
}
