package com.quatetia.player

/**
 * Shared holder of the callback that hears of playback starting and stopping.
 */
class AppController {

    /**
     * Null means no listener, and reports are dropped.
     */
    var playbackCallback: PlaybackCallback? = null

    interface PlaybackCallback {
        fun onPlayStateChanged(playing: Boolean)
    }

    companion object {
        val instance = AppController()
    }
}
