/*
 * Shows the folders that AudioFragment collected and lets the user open one to list its songs in
 * the same RecyclerView. Opening a folder queries MediaStore for music under that folder's path,
 * swaps in an AudioAdapter and clears folderMode. The back key steps back in order: it first
 * collapses an expanded search view, then returns from songs to folders, then hides the empty
 * message, and finally switches the activity's view pager to page 0. A song tap copies audioList
 * into ServiceClass.playlist and starts the service with the tapped index.
 */
package app.ui.library

import android.content.ContentUris
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore.Audio.Media
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quatetia.player.MainActivity
import com.quatetia.player.R
import com.quatetia.player.ServiceClass
import app.library.list.AudioAdapter
import app.library.list.AudioClickListener
import app.library.list.FolderAdapter
import app.library.list.FolderClickListener
import app.library.list.model.Audio

class FolderFragment : Fragment(), View.OnKeyListener, AudioClickListener, FolderClickListener {

    companion object {
        @JvmField var audioList : ArrayList<Audio>? = null
        // true while the folder list is shown, false while the songs of one folder are shown
        @JvmField var folderMode = true
        var folderAdapter : FolderAdapter? = null
        /**
         * Assigned only in openFolder, so it is uninitialised until a folder has been opened.
         */
        lateinit var audioAdapter : AudioAdapter
    }

    lateinit var msg : TextView
    lateinit var rcView : RecyclerView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val myfragment = inflater.inflate(R.layout.fragment_saved, container, false)
        msg = myfragment.findViewById(R.id.folder_hide)
        rcView = myfragment.findViewById(R.id.recyclerViewFolder)
        rcView.isNestedScrollingEnabled = false
        rcView.layoutManager = LinearLayoutManager(context)
        // If AudioFragment has not loaded folders yet, folderList is null. The adapter then stays
        // null, and showEmptyMessage gets false.
        folderAdapter = AudioFragment.folderList?.let { FolderAdapter(it, this, requireContext()) }
        rcView.adapter = folderAdapter
        showEmptyMessage(AudioFragment.folderList?.isEmpty() == true)
        myfragment.isFocusableInTouchMode = true
        myfragment.requestFocus()
        myfragment.setOnKeyListener(this)
        return myfragment
    }

    override fun onAudioClick(audio: Audio, position: Int) {
        val intent = Intent(context, ServiceClass::class.java)
        // The position indexes audioList, a copy of which is handed over as the playlist before
        // the service starts.
        intent.putExtra("position", position)
        ServiceClass.playlist = audioList?.let { ArrayList(it) }
        requireContext().startService(intent)
    }

    override fun openFolder(name: String, path: String) {
        val songs = ArrayList<Audio>()
        val fileType = Media.IS_MUSIC + " != 0"
        // The trailing /% matches every file at any depth below the folder. For example, for
        // /storage/emulated/0/Music, a file in Music/Rock/ matches as well.
        val pathSelection = Media.DATA + " LIKE ?"
        val fileSelection: String = "$fileType AND $pathSelection"
        // A null projection returns all columns.
        val cursor = requireContext().contentResolver?.query(Media.EXTERNAL_CONTENT_URI,
            null,
            fileSelection,
            arrayOf("$path/%"),
            "${Media.DISPLAY_NAME} ASC"
        )
        // An empty result makes moveToFirst false, so songs stays empty and the empty message is
        // shown.
        if (cursor != null)
            if (cursor.moveToFirst())
                do {
                    val idC = cursor.getColumnIndex(Media._ID)
                    val titleC = cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME)
                    val albumIdC = cursor.getColumnIndexOrThrow(Media.ALBUM_ID)
                    val sizeC = cursor.getColumnIndexOrThrow(Media.SIZE)
                    val yearC = cursor.getColumnIndexOrThrow(Media.YEAR)
                    val dateForSorting = cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED)
                    val id = cursor.getLong(idC)
                    val title = cursor.getString(titleC)
                    val albumId = cursor.getLong(albumIdC)
                    val size = cursor.getLong(sizeC)
                    val year = cursor.getString(yearC)
                    val dateMod = cursor.getString(dateForSorting)
                    val uri = ContentUris.withAppendedId(
                        Media.EXTERNAL_CONTENT_URI, id
                    )
                    songs.add(Audio(uri, title, albumId, size, year, dateMod))
                } while (cursor.moveToNext())
        cursor?.close()
        // Each opened folder replaces audioList, which onAudioClick uses as the source of the
        // playlist.
        audioList = songs
        rcView.layoutManager = LinearLayoutManager(context)
        audioAdapter = AudioAdapter(audioList!!, this, requireContext())
        rcView.adapter = audioAdapter
        // With folderMode false, the next back press rebuilds the folder list instead of leaving
        // the page.
        folderMode = false
        showEmptyMessage(audioList!!.isEmpty())
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null && keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            // an expanded search view is cleared and collapsed first
            if ((context as MainActivity).searchView != null && (context as MainActivity).searchView?.isIconified != true) {
                (context as MainActivity).searchView?.setQuery("", false)
                (context as MainActivity).searchView?.setIconified(true)
                return true
            }
            if (folderMode) {
                // The tag mirrors what showEmptyMessage set. A back press while the message is
                // showing restores the list view. Otherwise, the press moves the pager to page 0.
                if (msg.tag == "visible"){
                    rcView.visibility = View.VISIBLE
                    msg.visibility = View.GONE
                    msg.tag = "gone"
                }else {
                    MainActivity.viewPager?.let { it.currentItem = 0 }
                }
            } else {
                // The folder adapter is rebuilt from AudioFragment.folderList. audioList keeps the
                // last folder's songs.
                rcView.layoutManager = LinearLayoutManager(context)
                folderAdapter = FolderAdapter(AudioFragment.folderList!!, this, requireContext())
                rcView.adapter = folderAdapter
                folderMode = true
            }
            return true
        } else {
            return false
        }

    }

    /**
     * Sets msg.tag to match the message's visibility, because onKey reads the tag to decide what
     * back should do.
     */
    fun showEmptyMessage(isEmpty: Boolean) {
        if (isEmpty){
            rcView.visibility = View.GONE
            msg.visibility = View.VISIBLE
            msg.tag = "visible"
        }else{
            rcView.visibility = View.VISIBLE
            msg.visibility = View.GONE
            msg.tag = "gone"}
    }

}
