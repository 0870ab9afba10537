/*
 * Shows audio tracks in a RecyclerView that can be narrowed by a title search. The rows come from
 * the caller's own items list, which each filter publish clears and refills in place. allAudios
 * keeps the full copy, so every search starts from the whole set. Binding loads each track's album
 * art through Glide and shows its title.
 */
package app.library.list

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import androidx.recyclerview.widget.RecyclerView
import app.library.list.model.Audio
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.quatetia.player.R
import java.util.Locale

class AudioAdapter(val items: ArrayList<Audio>, var listener: AudioClickListener, private val applicationContext: Context) : RecyclerView.Adapter<AudioViewHolder>(),
    Filterable {
    /**
     * Taken once at construction, so tracks added to items later are lost on the next filter
     * publish.
     */
    private var allAudios = ArrayList(items)

    // A new filter is created on every access
    private val autoCompleteFilter: Filter
        get() = object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val values = ArrayList<Audio>()
                if (constraint == null && values.size == 0) {
                    for (audio in allAudios) {
                        values.add(audio)
                    }
                } else {
                    // The query is lowercased and trimmed, so "  Rock " becomes "rock" and matches
                    // the title "Rock Anthem". An empty query matches every track with a non-null
                    // title, and a null title never matches.
                    val filterPattern = constraint.toString().lowercase(Locale.getDefault()).trim()
                    allAudios.forEach {
                        if (it.title?.lowercase(Locale.getDefault())?.contains(filterPattern) == true) values.add(it)
                    }
                }
                val filterResults = FilterResults()
                filterResults.values = values
                return filterResults
            }

            // Runs on the UI thread after performFiltering has run on a worker thread.
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                filterResults?.let {
                    // Changes the contents, not the reference, so the caller's list changes too.
                    items.clear()
                    items.addAll(it.values as ArrayList<Audio>)
                    notifyDataSetChanged()
                }
            }
        }

    override fun onBindViewHolder(holder: AudioViewHolder, position: Int) {
        val audio = items[position]
        val albumArtUri = Uri.parse("content://media/external/audio/albumart")

        val uri = ContentUris.withAppendedId(albumArtUri, audio.albumId)
        Glide.with(applicationContext).load(uri).apply(
            RequestOptions()
                .error(R.mipmap.art)
                .override(200,200)
                .dontAnimate()
        ).into(holder.image)

        holder.item.text = audio.title
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_list, parent, false)
        val holder = AudioViewHolder(view)
        // The click handler is set once for each created view, not on each bind.
        view.setOnClickListener(AudioItemClick(this, holder))

        return holder
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getFilter(): Filter {
        return autoCompleteFilter
    }


}
