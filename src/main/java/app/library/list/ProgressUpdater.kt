/*
 * Shows the shared media player's playback position as formatted text and on the player's seek
 * bar, then suspends for one second.
 */
package app.library.list

import android.widget.TextView
import com.quatetia.player.Player
import com.quatetia.player.ServiceClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun updateProgress(player: Player, audioProgress: TextView) {
    // Null when no media player exists. The text is then cleared and the seek bar is left
    // unchanged.
    val position = ServiceClass.mediaPlayer?.currentPosition
    audioProgress.text = position?.let { player.formatTime(it) }
    position?.let {
        // Converts milliseconds to whole seconds, so 83500 becomes 83.
        player.seekBar.progress = it / 1000
    }
    delay(1000)
}

/**
 * The coroutine Player launches on each now-playing update: one tick of the update.
 */
class ProgressUpdater(private val player: Player, private val audioProgress: TextView) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is not used.
     */
    override suspend fun invoke(scope: CoroutineScope) = updateProgress(player, audioProgress)
}
