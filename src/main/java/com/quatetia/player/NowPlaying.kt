package com.quatetia.player

import android.graphics.Bitmap

/**
 * What the service last loaded for a track opened by uri.
 */
object NowPlaying {
    /**
     * All three are null until something sets them.
     */
    var songTitle: String? = null
    var artistName: String? = null
    var albumArt: Bitmap? = null
}
