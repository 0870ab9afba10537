/*
 * Callback through which a tapped song row reports the song and its list position.
 */
package app.library.list

import app.library.list.model.Audio

interface AudioClickListener {
    fun onAudioClick(audio: Audio, position: Int)
}
