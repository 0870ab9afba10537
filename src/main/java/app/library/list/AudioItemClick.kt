package app.library.list

import android.view.View

/**
 * Hands the adapter's listener the clicked row's song and its position in the shown list.
 */
class AudioItemClick(private val adapter: AudioAdapter, private val holder: AudioViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The position is read when the click happens, so it follows later reorders and filters.
        val position = holder.adapterPosition
        adapter.listener.onAudioClick(adapter.items[position], position)
    }
}

/**
 * Hands the adapter's listener the clicked folder's title and path.
 */
class FolderItemClick(private val adapter: FolderAdapter, private val holder: FolderViewHolder) : View.OnClickListener {
    override fun onClick(v: View?) {
        // The folder is looked up at click time, so a filtered list gives the row's current
        // folder.
        val folder = adapter.items[holder.adapterPosition]
        adapter.listener.openFolder(folder.title, folder.path)
    }
}
