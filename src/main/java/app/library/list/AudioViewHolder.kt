package app.library.list

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.player.R

/**
 * One item_list row: the art or folder image and the title.
 */
open class AudioViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Both views are found once per holder, not again on each bind.
     */
    val image: ImageView = view.findViewById(R.id.image)
    val item: TextView = view.findViewById(R.id.item)
}

/**
 * Same row layout; the separate type lets FolderItemClick require a folder row.
 */
class FolderViewHolder(view: View) : AudioViewHolder(view)
