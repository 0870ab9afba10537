/*
 * Loads every music file from the device's MediaStore once and keeps the songs and their parent
 * folders in companion fields that outlive any one fragment. FolderFragment reads folderList from
 * here, so this query has to run before the folder list has anything to show. onCreateView queries
 * only while audioList is null, and onDestroyView sets it back to null so that the next view
 * queries again. It then shows either the list or the empty message. A tap copies the list into
 * ServiceClass.playlist and starts the service with the tapped index.
 */
package app.ui.library

import android.content.ContentUris
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import android.util.Log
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
import app.library.list.model.Audio
import app.library.list.model.Folder
import java.io.File

class AudioFragment : Fragment(), View.OnKeyListener, AudioClickListener {

    /**
     * These fields are shared by every instance and read from other classes. A null audioList
     * means the songs have not been loaded yet.
     */
    companion object {
        @JvmField var audioAdapter : AudioAdapter? = null
        @JvmField var audioList : ArrayList<Audio>? = null
        var folderList : ArrayList<Folder>? = null
    }

    var recyclerView : RecyclerView? = null
    lateinit var noSong : TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val myfragment = inflater.inflate(R.layout.fragment_status, container, false)
        noSong = myfragment.findViewById(R.id.msg)
        recyclerView = myfragment.findViewById(R.id.recyclerViewSongs)
        recyclerView?.isNestedScrollingEnabled = false
        // The query runs only on the first view or after onDestroyView has set audioList back to
        // null. folderList is replaced at the same time, so the two always come from the same
        // query.
        if (audioList == null){
            val folders = ArrayList<Folder>()
            audioList = context?.let {
                val songs = ArrayList<Audio>()
                val uri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
                } else{
                    Media.EXTERNAL_CONTENT_URI }
                // IS_MUSIC is stored as an integer flag, so any non-zero row counts as music.
                val fileSelection = Media.IS_MUSIC + " != 0 "
                val projection = arrayOf(
                    Media._ID,
                    Media.DISPLAY_NAME,
                    Media.SIZE,
                    Media.YEAR,
                    Media.DATE_MODIFIED,
                    Media.ALBUM_ID,
                    Media.DATA
                )
                // Rows come back sorted by display name, so a position in the adapter is an index
                // into this name-ordered list.
                val cursor = it.contentResolver.query(uri,
                    projection,
                    fileSelection,
                    null,
                    "${Media.DISPLAY_NAME} ASC")
                cursor?.use() {
                    // The column indices are looked up once before the loop. getColumnIndexOrThrow
                    // throws IllegalArgumentException if a column is missing from the result.
                    val idC = cursor.getColumnIndexOrThrow(Media._ID)
                    val titleC = cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME)
                    val albumIdC = cursor.getColumnIndexOrThrow(Media.ALBUM_ID)
                    val sizeC = cursor.getColumnIndexOrThrow(Media.SIZE)
                    val yearC = cursor.getColumnIndexOrThrow(Media.YEAR)
                    val dateForSorting = cursor.getColumnIndexOrThrow(Media.DATE_MODIFIED)
                    val file = cursor.getColumnIndexOrThrow(Media.DATA)
                    while (cursor.moveToNext()) {
                        val id: Long = cursor.getLong(idC)
                        val title = cursor.getString(titleC)
                        val albumId: Long = cursor.getLong(albumIdC)
                        val size: Long = cursor.getLong(sizeC)
                        val year = cursor.getString(yearC)
                        val dateMod = cursor.getString(dateForSorting)
                        val filep = cursor.getString(file)
                        // The playable URI is built from EXTERNAL_CONTENT_URI and the row id,
                        // whichever URI was queried. For example, id 42 gives the base URI
                        // followed by /42.
                        val itemUri = ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id)
                        // The parent directory of the file path becomes a folder. For example,
                        // /storage/emulated/0/Music/a.mp3 gives the name Music and the path
                        // /storage/emulated/0/Music. At this point one entry is added for each
                        // song, so repeats are expected.
                        val folderfinder = File(filep).parentFile
                        if (folderfinder != null) folders.add(Folder(folderfinder.name, folderfinder.absolutePath))
                        songs.add(Audio(itemUri, title, albumId, size, year, dateMod))
                    }
                    // drop duplicate folders
                    val uniqueFolders = HashSet(folders)
                    folders.clear()
                    folders.addAll(uniqueFolders)
                    uniqueFolders.clear()
                    cursor.close()
                }
                songs
            }
            folderList = folders
        }
        // The adapter is created only when there are songs, with this fragment as the click
        // listener. It is stored in the companion field.
        if(audioList!!.isEmpty()){
            recyclerView?.visibility = View.GONE
            noSong.visibility = View.VISIBLE}
        else{
            Log.w("item", "not null")
            recyclerView?.layoutManager = LinearLayoutManager(context)
            audioAdapter = context?.let { AudioAdapter(audioList!!, this, it) }
            recyclerView?.adapter = audioAdapter }
        if (audioList?.isEmpty() == true){
            recyclerView?.visibility = View.GONE
            noSong.visibility = View.VISIBLE
        }else{
            recyclerView?.visibility = View.VISIBLE
            noSong.visibility = View.GONE}
        // The root view must be focusable and focused, or the back key never reaches onKey.
        myfragment.isFocusableInTouchMode = true
        myfragment.requestFocus()
        myfragment.setOnKeyListener(this)
        return myfragment
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // the songs are queried again when the view is next created
        audioAdapter = null
        audioList = null
    }

    override fun onAudioClick(audio: Audio, position: Int) {
        val intent = Intent(context, ServiceClass::class.java)
        intent.putExtra("position", position)
        // A copy of the shown audioList becomes the playlist, and position is an index into it.
        ServiceClass.playlist = audioList?.let { ArrayList(it) }
        requireContext().startService(intent)
    }

    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        // Only the release of the back key is handled, so one press calls onBackPressed once and
        // is consumed. Every other key returns false and goes on to default handling.
        if(event != null && keyCode== KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP){
            (context as MainActivity).onBackPressed()
            return true
        }
        else
            return false
    }

}
