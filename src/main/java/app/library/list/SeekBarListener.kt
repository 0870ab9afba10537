package app.library.list

import android.widget.SeekBar
import com.quatetia.player.ServiceClass

/**
 * Seeks the playing track when the user drags the bar; the bar counts seconds, the player
 * milliseconds.
 */
class SeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags seek, so progress set from code does not seek back. 90 on the bar seeks
        // to 90000 ms.
        if (fromUser) ServiceClass.mediaPlayer?.seekTo(progress * 1000)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
