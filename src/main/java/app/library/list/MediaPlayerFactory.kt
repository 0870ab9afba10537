package app.library.list

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.quatetia.player.AppController

/**
 * Makes the service's players, one at a time: a new one releases the one made before.
 */
class MediaPlayerFactory {

    var context: Context? = null
    private var current: MediaPlayer? = null

    /**
     * Reports each play-state change to the playback callback, posted to the main thread so that
     * it arrives after the command that caused it.
     */
    private class ReportingPlayer : MediaPlayer() {
        private val handler = Handler(Looper.getMainLooper())

        private fun report(playing: Boolean) {
            // The callback is read when the post runs, so one set after the command still receives
            // it.
            handler.post { AppController.instance.playbackCallback?.onPlayStateChanged(playing) }
        }

        override fun start() {
            super.start()
            report(true)
        }

        override fun pause() {
            super.pause()
            report(false)
        }

        override fun stop() {
            super.stop()
            report(false)
        }
    }

    companion object {
        val instance by lazy { MediaPlayerFactory() }

        /**
         * A player prepared for uri, or null when it cannot be opened.
         */
        fun create(uri: Uri?): MediaPlayer? {
            val factory = instance
            // The old player is released first, even when uri is null, so at most one unreleased
            // player is held here.
            factory.current?.release()
            factory.current = null
            val context = factory.context
            if (uri == null || context == null) return null
            return try {
                ReportingPlayer().apply {
                    setDataSource(context, uri)
                    // prepare is synchronous, so a returned player can be started at once.
                    prepare()
                }.also { factory.current = it }
            } catch (e: Exception) {
                // Any failure to open or prepare gives null, and current stays null.
                null
            }
        }
    }
}
