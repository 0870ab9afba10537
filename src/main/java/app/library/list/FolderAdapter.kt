/*
 * Shows folders in a RecyclerView that can be searched by title. Each row uses the track row
 * layout, with a fixed folder icon and the folder title. A search runs performFiltering over
 * allFolders, and publishResults then swaps the matches into items and redraws. Because items is a
 * copy, filtering never changes the caller's list.
 */
package app.library.list

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.library.list.model.Folder
import com.bumptech.glide.Glide
import com.quatetia.player.R
import java.util.Locale

/**
 * items, a copy of the caller's list, is cleared and refilled in place on each filter publish;
 * allFolders holds the unfiltered copy taken at construction.
 */
class FolderAdapter(folders: ArrayList<Folder>, var listener: FolderClickListener, private val applicationContext: Context) : RecyclerView.Adapter<FolderViewHolder>(),
    Filterable {
    val items = ArrayList(folders)
    private var allFolders = ArrayList(items)

    // A new filter is created on every access
    private val autoCompleteFilter: Filter
        get() = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val values = ArrayList<Folder>()
                // A null constraint restores every folder from the unfiltered copy.
                if (constraint == null && values.size == 0) {
                    for (folder in allFolders) {
                        values.add(folder)
                    }
                } else {
                    // Locale.ROOT keeps the match independent of the device language, so " Music"
                    // becomes "music" and matches "My Music". A folder with a null title throws
                    // NullPointerException here.
                    val filterPattern = constraint.toString().lowercase(Locale.ROOT).trim()
                    allFolders.forEach {
                        if (it.title?.lowercase(Locale.ROOT)!!.contains(filterPattern)) values.add(it)
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = values
                return filterResults
            }

            // Runs on the UI thread, with the results of the matching performFiltering call.
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                filterResults?.let {
                    items.clear()
                    items.addAll(it.values as ArrayList<Folder>)
                    // Redraws every row, since any number of items may have been added or removed.
                    notifyDataSetChanged()
                }
            }
        }

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
        val folder = items[position]
        Glide.with(applicationContext).load(R.drawable.ic_folder).into(holder.image)
        holder.item.text = folder.title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list, parent, false)
        val holder = FolderViewHolder(view)
        // The click handler is set once for each created view, not on each bind.
        view.setOnClickListener(FolderItemClick(this, holder))

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getFilter(): Filter {
        return autoCompleteFilter
    }
}
